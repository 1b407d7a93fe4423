/*
 * Static helpers that run Tika's auto-detecting parser over a file or stream and copy its metadata
 * into an ACMetadata, skipping any key that contains unknown in any letter case. One ParseContext
 * and one DefaultHandler are shared by all calls, and the handler ignores SAX events, so only
 * metadata survives. SAX and Tika failures are wrapped in MetadataReadingException, while
 * IOException passes through.
 */
package com.brireria.utils.metadata.tika;

import com.brireria.utils.metadata.ACMetadata;
import com.brireria.utils.metadata.MetadataReadingException;
import com.zallenor.utils.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TikaReader {
	private static final ParseContext CONTEXT = new ParseContext();
	private static final DefaultHandler HANDLER = new DefaultHandler();

	public static ACMetadata readMetadata(String path) throws IOException, MetadataReadingException {
		ACMetadata result = new ACMetadata();
		FileInputStream fin = null;
		try {
			Metadata md = new Metadata();
			fin = new FileInputStream(path);
			Tika tika = new Tika();
			Parser parser = tika.getParser();
			parser.parse(fin, HANDLER, md, CONTEXT);
			for (String key : md.names()) {
				// For example, the key X-Unknown-Field lowercases to x-unknown-field and is
				// dropped, while Content-Type is kept with all its values.
				if (!key.toLowerCase().contains("unknown")) {
					String[] values = md.getValues(key);
					result.addValues(key, values);
				}
			}
		} catch (SAXException e) {
			throw new MetadataReadingException("error on reading metadata on file:" + path, e);
		} catch (TikaException e) {
			throw new MetadataReadingException("error on reading metadata on file:" + path, e);
		} finally {
			// The path overload opened this stream itself, so it closes it here, also when parsing
			// throws.
			IOUtils.closeQuitely(fin);
		}
		return result;
	}

	public static ACMetadata readMetadata(InputStream fin) throws IOException, MetadataReadingException {
		ACMetadata result = new ACMetadata();
		try {
			Metadata md = new Metadata();
			Tika tika = new Tika();
			Parser parser = tika.getParser();
			// This overload does not close fin itself, so closing is left outside this method.
			parser.parse(fin, HANDLER, md, CONTEXT);
			for (String key : md.names()) {
				if (!key.toLowerCase().contains("unknown")) {
					String[] values = md.getValues(key);
					result.addValues(key, values);
				}
			}
		} catch (SAXException e) {
			throw new MetadataReadingException("error on reading metadata on file:", e);
		} catch (TikaException e) {
			throw new MetadataReadingException("error on reading metadata on file:", e);
		}
		return result;
	}
}
