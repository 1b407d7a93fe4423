/*
 * Reads technical and tag metadata from media into flat string maps. Container values come from
 * Xuggler through readFromIContainer, opened from either a path or a stream. These include
 * duration and, for each stream, codec, rate, bitrate and size. For ID3v2 tags, readID3Tag reads
 * the raw tag bytes itself and then parses the text frames with mp3agic. Each public container
 * reader opens and closes its own container. addValuesToMetadata copies a finished map into a Tika
 * Metadata.
 */
package com.brireria.utils.metadata;

import com.brireria.utils.ICUCharsetDetector;
import com.zallenor.utils.StringUtils;
import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.tika.metadata.Metadata;

public class MediaFileReader {

	// leverage xuggle
	public static Map<String, String> readAudioMetadata(String path) throws IOException {
		IContainer container = IContainer.make();
		// A negative result from open means failure, so the error is thrown before the try, and
		// close is only reached for an opened container.
		if (container.open(path, IContainer.Type.READ, null) < 0) {
			throw new IOException("could not open file: " + path);
		}
		try {
			return readFromIContainer(container, true, false);
		} finally {
			container.close();
		}
	}

	// leverage xuggle
	public static Map<String, String> readAudioMetadata(InputStream in) throws IOException {
		IContainer container = IContainer.make();
		if (container.open(in, null) < 0) {
			throw new IOException("could not open file: " + in);
		}

		try {
			return readFromIContainer(container, true, false);
		} finally {
			container.close();
		}
	}

	// leverage xuggle
	public static Map<String, String> readAudioAndVideoMetadata(String path) throws IOException {
		IContainer container = IContainer.make();
		if (container.open(path, IContainer.Type.READ, null) < 0) {
			throw new IOException("could not open: " + path);
		}
		try {
			return readFromIContainer(container, true, true);
		} finally {
			container.close();
		}
	}

	// leverage xuggle
	public static Map<String, String> readAudioAndVideoMetadata(InputStream in) throws IOException {
		IContainer container = IContainer.make();
		if (container.open(in, null) < 0) {
			throw new IOException("could not open: " + in);
		}
		try {
			return readFromIContainer(container, true, true);
		} finally {
			container.close();
		}
	}

	/**
	 * The audio and video flags choose which stream kinds are reported. With several streams of
	 * one kind, the last one visited overwrites the earlier values, since the keys are fixed for
	 * each kind.
	 */
	private static Map<String, String> readFromIContainer(IContainer container, boolean audio, boolean video) {
		Map<String, String> props = new HashMap<String, String>();
		// Both keys hold the same duration value.
		props.put("DRUATION", String.valueOf(container.getDuration()));
		props.put("DURATION", String.valueOf(container.getDuration()));
		int numStreams = container.getNumStreams();
		for (int i = 0; i < numStreams; i++) {
			IStream stream = container.getStream(i);
			IStreamCoder coder = stream.getStreamCoder();
			// Streams of other kinds, or of a kind whose flag is off, add nothing.
			if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO && audio) {
				props.put("AUDCODEC", coder.getCodecID().toString());
				props.put("ASAMRATE", String.valueOf(coder.getSampleRate()));
				props.put("ABITRATE", String.valueOf(coder.getBitRate()));
				props.put("ACHANNEL", String.valueOf(coder.getChannels()));
			} else if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO && video) {
				props.put("VIDCODEC", coder.getCodecID().toString());
				props.put("VBITRATE", String.valueOf(coder.getBitRate()));
				props.put("VIDWIDTH", String.valueOf(coder.getWidth()));
				props.put("VIDHEIGH", String.valueOf(coder.getHeight()));
				props.put("VFRMRATE", String.valueOf(coder.getFrameRate()));
			}
		}
		return props;
	}


	// leverage mp3agic
	public static Map<String, String> readID3Tag(InputStream in) throws IOException, NoSuchTagException, UnsupportedTagException, InvalidDataException {
		// An ID3v2 header is 10 bytes: "ID3", two version bytes, a flags byte, then a four-byte
		// synchsafe size that excludes the header.
		byte[] buf = new byte[10];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Marked before reading so that a stream without a tag can be rewound to its first byte.
		// This only works on streams with mark support.
		in.mark(10);
		int read = in.read(buf);
		if (read < 10) {
			throw new NoSuchTagException(StringUtils.objcat("unable to read 10 bytes ID3 header, only read ", read, " bytes"));
		}
		// audio frames may come first: the stream goes back to them and there are no tag values
		if (buf[0] != 'I' || buf[1] != 'D' || buf[2] != '3') {
			// Without mark support, the 10 bytes already consumed cannot be given back, so a
			// missing tag becomes an exception instead of an empty map.
			if (!in.markSupported()) {
				throw new NoSuchTagException("no ID3v2 header");
			}
			in.reset();
			return new HashMap<String, String>();
		}
		baos.write(buf);

		// Each synchsafe byte carries 7 bits, so the bytes 00 00 02 01 give 2*128 + 1 = 257 bytes
		// of frames.
		int len = BufferTools.unpackSynchsafeInteger(buf[6], buf[7], buf[8], buf[9]);
		buf = new byte[8192];
		read = 0;
		// Reads in chunks of at most 8192 bytes until len bytes are in, stopping early at end of
		// stream. A shortfall is reported below.
		while (read < len) {
			int n = in.read(buf, 0, Math.min(buf.length, len - read));
			if (n < 0) {
				break;
			}
			baos.write(buf, 0, n);
			read += n;
		}
		if (read != len) {
			throw new NoSuchTagException(StringUtils.objcat("unable to read ", len, " bytes ID3 frames, only read ", read, " bytes"));
		}

		// The buffer holds the header followed by the frames, which createTag parses as one whole
		// tag.
		AbstractID3v2Tag tag = ID3v2TagFactory.createTag(baos.toByteArray());
		Map<String, String> props = new HashMap<String, String>();

		for (String key : tag.getFrameSets().keySet()) {
			for (ID3v2Frame frame : tag.getFrameSets().get(key).getFrames()) {
				// Only frames whose ids start with T are kept. All other frames are skipped.
				if (key.startsWith("T")) {
					byte[] data = frame.getData();
					// Data of one byte or less is just an encoding byte with no text, so it is
					// skipped.
					if (data.length > 1) {
						// the value ends before its terminator: one 0x00 byte, two for UTF-16 (encodings 1 and 2)
						int term = (data[0] == 0x01 || data[0] == 0x02) ? 2 : 1;
						int size = data.length - 1;
						// Trace: UTF-16 data 01 41 00 00 00 gives term 2 and size 4. It ends in
						// two zero bytes, so size becomes 2 and 41 00 is copied. Latin data 00 41
						// 42 00 gives size 3, then 2, and copies "AB".
						if (size >= term && data[data.length - 1] == 0 && data[data.length - term] == 0) {
							size -= term;
						}
						byte[] content = new byte[size];
						System.arraycopy(data, 1, content, 0, size);

						// first byte of a text frame is its encoding
						switch (data[0]) {
							// Only encoding bytes 0 to 3 are handled; any other value adds nothing
							// for that frame. Repeated frames with the same id overwrite each
							// other, so the last one wins.
							case 0x00:
								// For encoding 0, the charset is detected from the bytes instead
								// of being fixed.
								props.put("ID3." + frame.getId(), new String(content, ICUCharsetDetector.detect(content)));
								break;
							case 0x01:
								// Plain UTF-16 reads a byte-order mark if one is present; without
								// one, Java decodes the bytes as big-endian.
								props.put("ID3." + frame.getId(), new String(content, "UTF-16"));
								break;
							case 0x02:
								props.put("ID3." + frame.getId(), new String(content, "UTF-16BE"));
								break;
							case 0x03:
								props.put("ID3." + frame.getId(), new String(content, "UTF-8"));
								break;
						}
					}
				}
			}
		}

		return props;
	}


	/**
	 * Metadata.set replaces any value already stored under a key, so the map's values win over
	 * earlier ones.
	 */
	public static void addValuesToMetadata(Map<String, String> values, Metadata metadata) {
		for (String key : values.keySet()) {
			metadata.set(key, values.get(key));
		}
	}

}
