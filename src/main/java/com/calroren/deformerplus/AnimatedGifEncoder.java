package com.calroren.deformerplus;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF frame by frame, through com.squareup.gifencoder. The size is that of
 * the first frame.
 */
public class AnimatedGifEncoder {

	private OutputStream out;
	private GifEncoder encoder;
	private long delayMs = 100;
	private int repeat = 0;

	/**
	 * Opens the file; false when it cannot be written.
	 */
	public boolean start(String file) {
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void setFrameRate(float fps) {
		if (fps > 0)
			delayMs = Math.round(1000f / fps);
	}

	/**
	 * 0 repeats for ever, any other count repeats that many times.
	 */
	public void setRepeat(int count) {
		repeat = count;
	}

	/**
	 * Adds a frame of w x h ARGB colours.
	 */
	public boolean addFrame(int[] argb, int w, int h) {
		if (out == null)
			return false;
		try {
			if (encoder == null)
				encoder = new GifEncoder(out, w, h, repeat);
			encoder.addImage(argb, w, new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Ends the file; false when nothing could be written.
	 */
	public boolean finish() {
		if (out == null)
			return false;
		try {
			if (encoder != null)
				encoder.finishEncoding();
			out.close();
			return encoder != null;
		} catch (IOException e) {
			return false;
		} finally {
			out = null;
			encoder = null;
		}
	}
}
