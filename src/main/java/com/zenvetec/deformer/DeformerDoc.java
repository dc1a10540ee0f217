package com.zenvetec.deformer;

import android.graphics.Bitmap;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * The warp and effect routines, in Java. Displacements (repers) are x, y pairs per pixel of the
 * editing image in 1/64 pixel, scaled by power/64: the pixel at p shows the source at
 * p + repers(p) * power / 64 / 64. Results are written with copyPixelsFromBuffer, so the target
 * bitmap may be immutable.
 */
public class DeformerDoc {

	public static int calcImgRectNoInterpolateNDK(Bitmap bmSrc, Bitmap bmDst, int x1, int y1, int x2, int y2, int[] repers, int power) {
		return calcImgRectNoInterpolate(bmSrc, bmDst, x1, y1, x2, y2, repers, power);
	}

	public static int calcImgRectInterpolateNDK(Bitmap bmSrc, Bitmap bmDst, int x1, int y1, int x2, int y2, int[] repers, int power) {
		return calcImgRectInterpolate(bmSrc, bmDst, x1, y1, x2, y2, repers, power);
	}

	public static int calcImgFullSizeNDK(Bitmap bmSrc, Bitmap bmDst, int[] repers, int r_w, int r_h, int power, int[] prog) {
		return calcImgFullSize(bmSrc, bmDst, repers, r_w, r_h, power, prog);
	}
	
	public static int HandDrawNDK(Bitmap bmSrc, Bitmap bmDst, int type) {
		return effectHandDraw(bmSrc, bmDst, type);
	}

	public static int calcImgRectNoInterpolate(Bitmap bmSrc, Bitmap bmDst, int x1, int y1, int x2, int y2, int[] repers, int power) {
		return calcImgRect(bmSrc, bmDst, x1, y1, x2, y2, repers, power, false);
	}

	public static int calcImgRectInterpolate(Bitmap bmSrc, Bitmap bmDst, int x1, int y1, int x2, int y2, int[] repers, int power) {
		return calcImgRect(bmSrc, bmDst, x1, y1, x2, y2, repers, power, true);
	}

	/**
	 * bmSrc is the full-size original; the editing image (r_w x r_h, the size repers describe) is
	 * its centred crop of the same aspect, scaled. Pixels outside the crop are copied unchanged.
	 * prog[0] follows the rows done in percent. Returns 0 on success.
	 */
	public static int calcImgFullSize(Bitmap bmSrc, Bitmap bmDst, int[] repers, int r_w, int r_h, int power, int[] prog) {
		int w = bmSrc.getWidth();
		int h = bmSrc.getHeight();
		if (repers == null || r_w <= 0 || r_h <= 0 || repers.length < r_w * r_h * 2
				|| bmDst.getWidth() != w || bmDst.getHeight() != h)
			return 1;
		int cropW = w, cropH = h;
		if ((long) w * r_h > (long) h * r_w)
			cropW = (int) ((long) h * r_w / r_h);
		else
			cropH = (int) ((long) w * r_h / r_w);
		int left = (w - cropW) / 2;
		int top = (h - cropH) / 2;
		// full-size pixels per editing pixel
		float k = (float) cropW / r_w;

		int[] src = pixels(bmSrc);
		int[] dst = src.clone();
		for (int y = top; y < top + cropH; y++) {
			float v = (y - top) / k;
			int iv = Math.min((int) v, r_h - 1);
			int iv1 = Math.min(iv + 1, r_h - 1);
			float fv = Math.min(v - iv, 1f);
			for (int x = left; x < left + cropW; x++) {
				float u = (x - left) / k;
				int iu = Math.min((int) u, r_w - 1);
				int iu1 = Math.min(iu + 1, r_w - 1);
				float fu = Math.min(u - iu, 1f);
				int i00 = (iv * r_w + iu) * 2, i01 = (iv * r_w + iu1) * 2;
				int i10 = (iv1 * r_w + iu) * 2, i11 = (iv1 * r_w + iu1) * 2;
				float dx = (1 - fv) * ((1 - fu) * repers[i00] + fu * repers[i01]) + fv * ((1 - fu) * repers[i10] + fu * repers[i11]);
				float dy = (1 - fv) * ((1 - fu) * repers[i00 + 1] + fu * repers[i01 + 1]) + fv * ((1 - fu) * repers[i10 + 1] + fu * repers[i11 + 1]);
				// 1/64 editing pixel, scaled by power/64, in full-size 1/64 pixel
				int sx = x * 64 + Math.round(dx * power / 64 * k);
				int sy = y * 64 + Math.round(dy * power / 64 * k);
				dst[y * w + x] = bilinear(src, w, h, sx, sy);
			}
			if (prog != null)
				prog[0] = (y - top + 1) * 100 / cropH;
		}
		write(bmDst, dst);
		return 0;
	}

	/**
	 * Pencil sketch of bmSrc into bmDst: type 0 grey, 1 coloured, 2 dark. The lines come from
	 * dividing the grey picture by its blurred negative (colour dodge). Returns 0, or 1 for an
	 * unknown type.
	 */
	public static int effectHandDraw(Bitmap bmSrc, Bitmap bmDst, int type) {
		if (type < 0 || type > 2)
			return 1;
		int w = Math.min(bmSrc.getWidth(), bmDst.getWidth());
		int h = Math.min(bmSrc.getHeight(), bmDst.getHeight());
		int[] src = new int[w * h];
		bmSrc.getPixels(src, 0, w, 0, 0, w, h);
		int[] grey = new int[w * h];
		int[] negative = new int[w * h];
		for (int i = 0; i < src.length; i++) {
			int c = src[i];
			grey[i] = (((c >> 16) & 0xFF) * 77 + ((c >> 8) & 0xFF) * 151 + (c & 0xFF) * 28) >> 8;
			negative[i] = 255 - grey[i];
		}
		int[] blurred = boxBlur(negative, w, h, Math.max(2, Math.min(w, h) / 60));
		int[] out = pixels(bmDst);
		int dstW = bmDst.getWidth();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				int sketch = Math.min(255, grey[i] * 256 / (256 - blurred[i]));
				int r, g, b;
				if (type == 1) {
					// the picture's own colours, shaded by the sketch
					int c = src[i];
					r = ((c >> 16) & 0xFF) * sketch / 255;
					g = ((c >> 8) & 0xFF) * sketch / 255;
					b = (c & 0xFF) * sketch / 255;
				} else {
					if (type == 2)
						sketch = sketch * sketch * sketch / (255 * 255);
					r = g = b = sketch;
				}
				out[y * dstW + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		write(bmDst, out);
		return 0;
	}

	private static int calcImgRect(Bitmap bmSrc, Bitmap bmDst, int x1, int y1, int x2, int y2, int[] repers, int power, boolean interpolate) {
		int w = bmSrc.getWidth();
		int h = bmSrc.getHeight();
		if (repers == null || repers.length < w * h * 2 || bmDst.getWidth() != w || bmDst.getHeight() != h)
			return 1;
		x1 = Math.max(x1, 0);
		y1 = Math.max(y1, 0);
		x2 = Math.min(x2, w);
		y2 = Math.min(y2, h);
		int[] src = pixels(bmSrc);
		int[] dst = bmSrc == bmDst ? src.clone() : pixels(bmDst);
		for (int y = y1; y < y2; y++) {
			for (int x = x1; x < x2; x++) {
				int i = y * w + x;
				int sx = x * 64 + repers[i * 2] * power / 64;
				int sy = y * 64 + repers[i * 2 + 1] * power / 64;
				if (interpolate) {
					dst[i] = bilinear(src, w, h, sx, sy);
				} else {
					int nx = clamp((sx + 32) >> 6, w - 1);
					int ny = clamp((sy + 32) >> 6, h - 1);
					dst[i] = src[ny * w + nx];
				}
			}
		}
		write(bmDst, dst);
		return 0;
	}

	/**
	 * The colour at (sx, sy) in 1/64 pixel, weighing the four pixels around it; points outside
	 * the picture take its border.
	 */
	private static int bilinear(int[] src, int w, int h, int sx, int sy) {
		int ix = sx >> 6;
		int iy = sy >> 6;
		int fx = sx & 63;
		int fy = sy & 63;
		int x0 = clamp(ix, w - 1), x1 = clamp(ix + 1, w - 1);
		int y0 = clamp(iy, h - 1), y1 = clamp(iy + 1, h - 1);
		int c00 = src[y0 * w + x0], c01 = src[y0 * w + x1];
		int c10 = src[y1 * w + x0], c11 = src[y1 * w + x1];
		int w00 = (64 - fx) * (64 - fy), w01 = fx * (64 - fy), w10 = (64 - fx) * fy, w11 = fx * fy;
		int result = 0xFF000000;
		for (int shift = 0; shift <= 16; shift += 8) {
			int v = (((c00 >> shift) & 0xFF) * w00 + ((c01 >> shift) & 0xFF) * w01
					+ ((c10 >> shift) & 0xFF) * w10 + ((c11 >> shift) & 0xFF) * w11 + 2048) >> 12;
			result |= v << shift;
		}
		return result;
	}

	private static int clamp(int v, int max) {
		return v < 0 ? 0 : (v > max ? max : v);
	}

	/** Mean over a (2r+1) square, as two one-dimensional passes. */
	private static int[] boxBlur(int[] in, int w, int h, int r) {
		int[] tmp = new int[in.length];
		int[] out = new int[in.length];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int sum = 0;
				for (int k = -r; k <= r; k++)
					sum += in[y * w + clamp(x + k, w - 1)];
				tmp[y * w + x] = sum / (2 * r + 1);
			}
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int sum = 0;
				for (int k = -r; k <= r; k++)
					sum += tmp[clamp(y + k, h - 1) * w + x];
				out[y * w + x] = sum / (2 * r + 1);
			}
		return out;
	}

	private static int[] pixels(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int[] p = new int[w * h];
		bm.getPixels(p, 0, w, 0, 0, w, h);
		return p;
	}

	/**
	 * Writes opaque ARGB colours into bm in its own pixel format, as the native code wrote into
	 * the pixel memory: RGB_565 or else ARGB_8888, whose memory order is R, G, B, A.
	 */
	private static void write(Bitmap bm, int[] argb) {
		if (bm.getConfig() == Bitmap.Config.RGB_565) {
			short[] px = new short[argb.length];
			for (int i = 0; i < argb.length; i++) {
				int c = argb[i];
				px[i] = (short) (((c >> 8) & 0xF800) | ((c >> 5) & 0x07E0) | ((c >> 3) & 0x001F));
			}
			bm.copyPixelsFromBuffer(ShortBuffer.wrap(px));
		} else {
			int[] px = new int[argb.length];
			for (int i = 0; i < argb.length; i++) {
				int c = argb[i];
				px[i] = (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
			}
			bm.copyPixelsFromBuffer(IntBuffer.wrap(px));
		}
	}
}
