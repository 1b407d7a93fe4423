/*
 * Tika parser for common audio and video formats that yields metadata but no text. parse emits an
 * empty SAX document and buffers the stream so Tika's default MIME registry can sniff and record
 * its type. It then hands the same buffered stream to MediaFileReader and copies the returned
 * key/value map into the Metadata.
 */
package com.brireria.utils.metadata.tika;

import com.brireria.utils.metadata.MediaFileReader;
import com.zallenor.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ACAVFileParser implements Parser {
	/**
	 * Fourteen types are claimed here, and getSupportedTypes returns this same set on every call
	 * whatever the context.
	 */
	private static final Set<MediaType> SUPPORTED_TYPES;
	static {
		SUPPORTED_TYPES = new HashSet<MediaType>();
		SUPPORTED_TYPES.add(MediaType.audio("aac"));
		SUPPORTED_TYPES.add(MediaType.audio("x-flac"));
		SUPPORTED_TYPES.add(MediaType.audio("gsm"));
		SUPPORTED_TYPES.add(MediaType.audio("vorbis"));
		SUPPORTED_TYPES.add(MediaType.audio("x-wav"));
		SUPPORTED_TYPES.add(MediaType.audio("x-ms-wma"));
		SUPPORTED_TYPES.add(MediaType.video("x-msvideo"));
		SUPPORTED_TYPES.add(MediaType.video("x-flv"));
		SUPPORTED_TYPES.add(MediaType.video("x-matroska"));
		SUPPORTED_TYPES.add(MediaType.video("quicktime"));
		SUPPORTED_TYPES.add(MediaType.video("mpeg"));
		SUPPORTED_TYPES.add(MediaType.application("vnd.rn-realmedia"));
		SUPPORTED_TYPES.add(MediaType.video("x-ms-wmv"));
		SUPPORTED_TYPES.add(MediaType.video("mp4"));
	}

	@Override
	public Set<MediaType> getSupportedTypes(ParseContext context) {
		return SUPPORTED_TYPES;
	}

	@Override
	public void parse(InputStream in, ContentHandler handler, Metadata metadata, ParseContext context)
			throws IOException, SAXException, TikaException {
		System.out.println(this.getClass().getName() + ".parse()");
		// Start and end are sent back to back, so handlers see a document with no body content.
		handler.startDocument();
		handler.endDocument();
		BufferedInputStream bin = null;
		try {
			// MimeTypes.detect needs a stream with mark and reset, and the buffer supplies both.
			// The sniffed prefix is reset and read again by MediaFileReader.
			bin = new BufferedInputStream(in);
			MimeTypes allTypes = MimeTypes.getDefaultMimeTypes();
			MediaType type = allTypes.detect(bin, metadata);
			metadata.set(Metadata.CONTENT_TYPE, type.toString());
			Map<String, String> map = MediaFileReader.readAudioAndVideoMetadata(bin);
			MediaFileReader.addValuesToMetadata(map, metadata);
		} finally {
			// Closing the buffer also closes the caller's stream in, whether detection and reading
			// succeed or throw.
			IOUtils.closeQuitely(bin);
		}
	}
}
