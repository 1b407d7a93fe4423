/*
 * Builds an ACMetadata for a file or stream by detecting its media type and then choosing a reader
 * for that type. MP3 gets ID3 tag values followed by container values from the same stream. Other
 * audio gets audio values, and video or unrecognised binary gets audio and video values. Anything
 * else goes to TikaReader, whose result is returned in place of the one built here.
 */
package com.brireria.utils.metadata;

import com.brireria.utils.metadata.tika.TikaReader;
import com.zallenor.utils.IOUtils;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;

public class ACMetadataReader {
	private static final MediaType MP3 = MediaType.audio("mpeg");

	public static ACMetadata readMetadata(String path) throws IOException, MetadataReadingException {
		ACMetadata metadata = new ACMetadata();
		// The file is opened twice: once here for detection, then again below by whichever reader
		// handles the type.
		MediaType type = detect(path);

		metadata.setValue(Metadata.CONTENT_TYPE, type.toString());
		if (MP3.equals(type)) {
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(path));

				// Order matters here. readID3Tag consumes the tag bytes and leaves the stream at
				// the audio frames that readAudioMetadata then reads. The BufferedInputStream
				// gives readID3Tag the mark support it needs to rewind when there is no tag.
				Map<String, String> id3 = MediaFileReader.readID3Tag(in);
				copy(id3, metadata);
				Map<String, String> audio = MediaFileReader.readAudioMetadata(in);
				copy(audio, metadata);
			} catch (NoSuchTagException e) {
				throw new MetadataReadingException("error on reading metadata on file:" + path, e);
			} catch (UnsupportedTagException e) {
				throw new MetadataReadingException("error on reading metadata on file:" + path, e);
			} catch (InvalidDataException e) {
				throw new MetadataReadingException("error on reading metadata on file:" + path, e);
			} finally {
				IOUtils.closeQuitely(in);
			}
		} else if ("audio".equals(type.getType())) {
			Map<String, String> audio = MediaFileReader.readAudioMetadata(path);
			copy(audio, metadata);
		} else if ("video".equals(type.getType()) || MediaType.OCTET_STREAM.equals(type)) {
			Map<String, String> audio = MediaFileReader.readAudioAndVideoMetadata(path);
			copy(audio, metadata);
		} else {
			// The metadata built above, including its content type, is dropped here in favour of
			// the Tika result.
			return TikaReader.readMetadata(path);
		}
		return metadata;
	}

	private static void copy(Map<String, String> data, ACMetadata metadata) {
		for (Map.Entry<String, String> entry : data.entrySet()) {
			metadata.addValue(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Shared by both detect methods and never filled here, so detection has only the leading bytes
	 * to go on.
	 */
	private static final Metadata _metadata = new Metadata();

	private static MediaType detect(String path) throws IOException {
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			return MimeTypes.getDefaultMimeTypes().detect(in, _metadata);
		} finally {
			IOUtils.closeQuitely(in);
		}
	}


	/**
	 * Makes the same choice by type as the path version, but the caller owns the stream and it is
	 * not closed here. The stream must be positioned at the start of the media. For MP3 it needs
	 * mark support, or a file without a tag fails instead of being rewound.
	 */
	public static ACMetadata readMetadata(InputStream in, MediaType type) throws IOException, MetadataReadingException {
		ACMetadata metadata = new ACMetadata();
		metadata.setValue(Metadata.CONTENT_TYPE, type.toString());
		if (MP3.equals(type)) {
			try {
				Map<String, String> id3 = MediaFileReader.readID3Tag(in);
				copy(id3, metadata);
				Map<String, String> audio = MediaFileReader.readAudioMetadata(in);
				copy(audio, metadata);
			} catch (NoSuchTagException e) {
				throw new MetadataReadingException("error on reading metadata on file:", e);
			} catch (UnsupportedTagException e) {
				throw new MetadataReadingException("error on reading metadata on file:", e);
			} catch (InvalidDataException e) {
				throw new MetadataReadingException("error on reading metadata on file:", e);
			}
		} else if ("audio".equals(type.getType())) {
			Map<String, String> audio = MediaFileReader.readAudioMetadata(in);
			copy(audio, metadata);
		} else if ("video".equals(type.getType()) || MediaType.OCTET_STREAM.equals(type)) {
			Map<String, String> audio = MediaFileReader.readAudioAndVideoMetadata(in);
			copy(audio, metadata);
		} else {
			return TikaReader.readMetadata(in);
		}
		return metadata;
	}

	// the caller's stream stays open, and goes back to where it was when it supports mark
	public static MediaType detect(InputStream inputStream) throws IOException {
		// When the stream lacks mark support, a wrapper is used. Bytes the wrapper buffers are
		// then gone from the caller's stream, which has moved past them.
		InputStream in = inputStream.markSupported() ? inputStream : new BufferedInputStream(inputStream);
		return MimeTypes.getDefaultMimeTypes().detect(in, _metadata);
	}

}
