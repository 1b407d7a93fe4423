/*
 * Generates real media once per class with FFmpegFrameRecorder: a WAV and an MP3 holding 1 s of
 * sine tone, a 1 s MP4 of 25 frames, and a copy of the MP3 retagged through mp3agic.
 * ACMetadataReader and TikaReader are then checked for codec, rate, channel, bitrate, size and ID3
 * keys. The same reader is checked on the MP3 ffmpeg tagged itself, on an untagged MP3, on a
 * stream whose type is detected first, on an HTML file with a .mp3 name, and on three broken files
 * that must fail with IOException. The temporary folder is a class rule, so all tests share the
 * files made in makeMedia.
 */
package com.brireria.utils.metadata;

import static org.junit.Assert.*;

import com.brireria.utils.metadata.tika.TikaReader;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import org.apache.tika.metadata.Metadata;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ACMetadataReaderTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Paths set once in makeMedia and read by every test.
	 */
	private static String wav, mp3, mp4;
	/**
	 * Kept static so the tag-only broken file later reuses the same tag bytes.
	 */
	private static ID3v24Tag tag = new ID3v24Tag();

	@BeforeClass
	public static void makeMedia() throws Exception {
		// Width and height 0 select the audio branch of record.
		wav = record("a.wav", 0, 0, 2, "wav");
		Mp3File plain = new Mp3File(record("b.mp3", 0, 0, 2, "mp3"));
		tag.setTitle("Sine");
		tag.setArtist("Brireria");
		plain.setId3v2Tag(tag);
		mp3 = tmp.getRoot() + "/tagged.mp3";
		// save writes a new file, so b.mp3 keeps ffmpeg's own tags, which testTerminatedTextFrames
		// reads; mp3 points to the retagged copy.
		plain.save(mp3);
		mp4 = record("c.mp4", 64, 48, 1, "mp4");
	}

	// 1 s of a 440 Hz sine, or 25 black frames
	private static String record(String name, int width, int height, int channels, String format) throws Exception {
		String path = tmp.getRoot() + "/" + name;
		FFmpegFrameRecorder rec = new FFmpegFrameRecorder(path, width, height, channels);
		rec.setFormat(format);
		// ffmpeg ends each text frame with its terminator: one byte in Latin-1, two in UTF-16
		rec.setOption("id3v2_version", "3");
		rec.setMetadata("title", "Morning Tone");
		rec.setMetadata("artist", "Grüße");
		if (width > 0) {
			rec.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
			rec.setFrameRate(25);
		} else {
			// 16-bit little-endian PCM for WAV, MP3 for anything else on this branch.
			rec.setAudioCodec("wav".equals(format) ? avcodec.AV_CODEC_ID_PCM_S16LE : avcodec.AV_CODEC_ID_MP3);
			rec.setAudioBitrate(128000);
			rec.setSampleRate(44100);
		}
		rec.start();
		if (width > 0) {
			for (int i = 0; i < 25; i++) {
				// 25 frames at the frame rate of 25 set above give 1 s of video.
				rec.record(new Frame(width, height, Frame.DEPTH_UBYTE, 3));
			}
		} else {
			// 88200 shorts are 44100 frames of 2 interleaved channels, which is 1 s at 44100 Hz.
			short[] samples = new short[88200];
			for (int i = 0; i < samples.length; i++) {
				// i / 2 gives both channels of a frame the same sample; the amplitude 8000 stays
				// well inside the short range.
				samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i / 2) / 44100));
			}
			rec.recordSamples(44100, 2, ShortBuffer.wrap(samples));
		}
		rec.stop();
		rec.release();
		return path;
	}

	/**
	 * Arguments alternate key and expected value; the key doubles as the failure message, and a
	 * null value asserts that the key is absent.
	 */
	private static void assertValues(Metadata md, String... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			assertEquals(pairs[i], pairs[i + 1], md.get(pairs[i]));
		}
	}

	@Test
	public void testReadMetadata() throws Exception {
		// 1000000 matches the 1 s recorded, and 1411200 is 44100 Hz × 16 bits × 2 channels.
		assertValues(ACMetadataReader.readMetadata(wav), "DURATION", "1000000", "AUDCODEC", "CODEC_ID_PCM_S16LE",
				"ASAMRATE", "44100", "ACHANNEL", "2", "ABITRATE", "1411200");
		// TIT2 and TPE1 are the ID3 title and artist frames, here set by mp3agic; 128000 is the
		// bitrate given to the recorder.
		assertValues(ACMetadataReader.readMetadata(mp3), "ID3.TIT2", "Sine", "ID3.TPE1", "Brireria",
				"AUDCODEC", "CODEC_ID_MP3", "ASAMRATE", "44100", "ACHANNEL", "2", "ABITRATE", "128000");
		assertValues(ACMetadataReader.readMetadata(mp4), "VIDCODEC", "CODEC_ID_MPEG4", "VIDWIDTH", "64",
				"VIDHEIGH", "48", "VFRMRATE", "25.0", "DURATION", "1000000");
	}

	@Test
	public void testTerminatedTextFrames() throws Exception {
		// The untouched ffmpeg output, tagged with the recorder's metadata.
		Metadata md = ACMetadataReader.readMetadata(tmp.getRoot() + "/b.mp3");
		assertValues(md, "ID3.TIT2", "Morning Tone", "ID3.TPE1", "Grüße");
		// TSSE must read "Lavf" plus a version and nothing else, so each frame's terminator has to
		// be stripped.
		assertTrue(md.get("ID3.TSSE"), md.get("ID3.TSSE").matches("Lavf[0-9.]+"));
	}

	@Test
	public void testTikaParsers() throws Exception {
		// TikaReader must report the same keys as ACMetadataReader for all three files.
		assertValues(TikaReader.readMetadata(mp3), "ID3.TIT2", "Sine", "AUDCODEC", "CODEC_ID_MP3", "ACHANNEL", "2");
		assertValues(TikaReader.readMetadata(wav), "AUDCODEC", "CODEC_ID_PCM_S16LE", "ABITRATE", "1411200");
		assertValues(TikaReader.readMetadata(mp4), "VIDCODEC", "CODEC_ID_MPEG4", "VIDWIDTH", "64");
	}

	@Test
	public void testUntaggedMp3AndDetectedStream() throws Exception {
		Mp3File untagged = new Mp3File(mp3);
		// With the ID3v2 tag removed, the codec is still found but ID3.TIT2 must be absent.
		untagged.removeId3v2Tag();
		String path = tmp.getRoot() + "/untagged.mp3";
		untagged.save(path);
		assertValues(TikaReader.readMetadata(path), "AUDCODEC", "CODEC_ID_MP3", "ACHANNEL", "2");
		assertValues(ACMetadataReader.readMetadata(path), "AUDCODEC", "CODEC_ID_MP3", "ID3.TIT2", null);
		try (InputStream in = new BufferedInputStream(new FileInputStream(mp3))) {
			// BufferedInputStream supports mark and reset; the same stream goes to detect and then
			// to readMetadata, which must still find the tag at its start.
			assertValues(ACMetadataReader.readMetadata(in, ACMetadataReader.detect(in)), "ID3.TIT2", "Sine", "AUDCODEC", "CODEC_ID_MP3");
		}
	}

	@Test
	public void testNotMediaAndUnreadable() throws Exception {
		File file = tmp.newFile("d.mp3");
		// HTML bytes in a file named .mp3: the reader goes by content, reporting the HTML title
		// and a text/html content type.
		Files.write(file.toPath(), "<html><head><title>Report</title></head><body>x</body></html>".getBytes("UTF-8"));
		Metadata md = ACMetadataReader.readMetadata(file.getPath());
		assertEquals("Report", md.get("dc:title"));
		assertTrue(md.get(Metadata.CONTENT_TYPE), md.get(Metadata.CONTENT_TYPE).startsWith("text/html"));
		// a tag followed by no frames, a wave header with no data, plain bytes
		ByteArrayOutputStream tagged = new ByteArrayOutputStream();
		tagged.write(tag.toBytes());
		tagged.write("junk".getBytes("UTF-8"));
		// A tag followed by junk, a RIFF/WAVE header with zero size and no chunks, and four raw
		// bytes each must fail with "could not open"; the data is the failure message if one does
		// not.
		for (byte[] data : new byte[][] { tagged.toByteArray(), "RIFF\0\0\0\0WAVEjunk".getBytes("UTF-8"), { 1, 2, 3, 4 } }) {
			Files.write(file.toPath(), data);
			try {
				ACMetadataReader.readMetadata(file.getPath());
				fail(new String(data, "UTF-8"));
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("could not open"));
			}
		}
	}
}
