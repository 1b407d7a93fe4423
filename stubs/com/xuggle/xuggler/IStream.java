// Stand-in for Xuggler's IStream, handing the work on to JavaCV's FFmpegFrameGrabber.
package com.xuggle.xuggler;

public class IStream {

	private IStreamCoder coder;

	IStream(IStreamCoder coder) {
		this.coder = coder;
	}

	public IStreamCoder getStreamCoder() {
		return coder;
	}
}
