// Stand-in for Xuggler's ICodec, handing the work on to JavaCV's FFmpegFrameGrabber.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.avcodec_get_name;

public class ICodec {

	public enum Type {
		CODEC_TYPE_UNKNOWN, CODEC_TYPE_VIDEO, CODEC_TYPE_AUDIO
	}

	// an FFmpeg codec id, printed as Xuggler names it: CODEC_ID_MP3, CODEC_ID_PCM_S16LE, CODEC_ID_H264
	public static class ID {

		private final String name;

		ID(int codecId) {
			name = "CODEC_ID_" + avcodec_get_name(codecId).getString().toUpperCase();
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
