// Stand-in for Xuggler's IStreamCoder, handing the work on to JavaCV's FFmpegFrameGrabber.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO;
import static org.bytedeco.ffmpeg.global.avutil.av_q2d;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVRational;

public class IStreamCoder {

	private ICodec.Type codecType;
	private ICodec.ID codecID;
	private int sampleRate;
	private int bitRate;
	private int channels;
	private int width;
	private int height;
	private double frameRate;

	// copies what the stream's parameters say, as the grabber is released afterwards
	IStreamCoder(AVStream stream) {
		AVCodecParameters par = stream.codecpar();
		codecType = par.codec_type() == AVMEDIA_TYPE_AUDIO ? ICodec.Type.CODEC_TYPE_AUDIO
				: par.codec_type() == AVMEDIA_TYPE_VIDEO ? ICodec.Type.CODEC_TYPE_VIDEO : ICodec.Type.CODEC_TYPE_UNKNOWN;
		codecID = new ICodec.ID(par.codec_id());
		sampleRate = par.sample_rate();
		bitRate = (int) par.bit_rate();
		channels = par.ch_layout().nb_channels();
		width = par.width();
		height = par.height();
		AVRational rate = stream.avg_frame_rate().den() != 0 ? stream.avg_frame_rate() : stream.r_frame_rate();
		frameRate = rate.den() != 0 ? av_q2d(rate) : 0;
	}

	public ICodec.Type getCodecType() {
		return codecType;
	}

	public ICodec.ID getCodecID() {
		return codecID;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getBitRate() {
		return bitRate;
	}

	public int getChannels() {
		return channels;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	// frames per second
	public double getFrameRate() {
		// This stub returns frames per second as a double, or 0 when neither rate has a nonzero
		// denominator, where Xuggler's getFrameRate returns an IRational.
		return frameRate;
	}
}
