/*
 * Tika parser for MPEG audio that fills Metadata from the ID3 tag and then from audio properties,
 * both read through MediaFileReader from one input stream. No body text is produced, each mp3agic
 * failure becomes a TikaException, and the stream is closed before parse returns.
 */
package com.brireria.utils.metadata.tika;

import com.brireria.utils.metadata.MediaFileReader;
import com.zallenor.utils.IOUtils;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ACMP3Parser implements Parser {
	private static final Set<MediaType> SUPPORTED_TYPES = Collections.singleton(MediaType.audio("mpeg"));

	@Override
	public Set<MediaType> getSupportedTypes(ParseContext context) {
		return SUPPORTED_TYPES;
	}

	@Override
	public void parse(InputStream in, ContentHandler handler, Metadata metadata, ParseContext context)
			throws IOException, SAXException, TikaException {
		System.out.println(this.getClass().getName() + ".parse()");
		handler.startDocument();
		handler.endDocument();
		// The content type is fixed rather than detected, so every parse reports audio/mp3.
		metadata.set(Metadata.CONTENT_TYPE, "audio/mp3");
		try {
			Map<String, String> map = MediaFileReader.readID3Tag(in);
			MediaFileReader.addValuesToMetadata(map, metadata);
			// This reads from the same stream after readID3Tag, so it starts wherever that call
			// left the position.
			Map<String, String> values = MediaFileReader.readAudioMetadata(in);
			MediaFileReader.addValuesToMetadata(values, metadata);
		} catch (NoSuchTagException e) {
			throw new TikaException("mp3agic parse error", e);
		} catch (UnsupportedTagException e) {
			throw new TikaException("mp3agic parse error", e);
		} catch (InvalidDataException e) {
			throw new TikaException("mp3agic parse error", e);
		} finally {
			// This runs on success and failure alike and closes the stream the caller supplied.
			IOUtils.closeQuitely(in);
		}
	}
}
