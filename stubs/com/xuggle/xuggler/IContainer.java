// Stand-in for Xuggler's IContainer, handing the work on to JavaCV's FFmpegFrameGrabber.
package com.xuggle.xuggler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

public class IContainer {

	public enum Type {
		READ
	}

	private static Logger log = Logger.getLogger(IContainer.class);

	private long duration;
	private List<IStream> streams = new ArrayList<IStream>();

	public static IContainer make() {
		return new IContainer();
	}

	/**
	 * The format argument is ignored here, while Xuggler uses a given IContainerFormat to choose
	 * the input format.
	 */
	public int open(String url, Type type, Object format) {
		return open(new FFmpegFrameGrabber(url), url);
	}

	// the stream stays open: its owner closes it
	public int open(InputStream in, Object format) {
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(in);
		grabber.setCloseInputStream(false);
		return open(grabber, in);
	}

	// reads duration and streams, then releases the grabber
	private int open(FFmpegFrameGrabber grabber, Object source) {
		try {
			grabber.start();
			duration = grabber.getLengthInTime();
			AVFormatContext context = grabber.getFormatContext();
			for (int i = 0; i < context.nb_streams(); i++) {
				streams.add(new IStream(new IStreamCoder(context.streams(i))));
			}
			return 0;
		} catch (FrameGrabber.Exception e) {
			log.warn("could not open " + source, e);
			return -1;
		} finally {
			try {
				grabber.release();
			} catch (FrameGrabber.Exception e) {
				log.warn("could not release " + source, e);
			}
		}
	}

	// microseconds
	public long getDuration() {
		return duration;
	}

	public int getNumStreams() {
		return streams.size();
	}

	public IStream getStream(int index) {
		return streams.get(index);
	}

	// the grabber is released once open has read it
	public int close() {
		return 0;
	}
}
