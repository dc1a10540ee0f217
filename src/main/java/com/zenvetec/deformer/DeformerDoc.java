package com.zenvetec.deformer;

import android.graphics.Bitmap;

public class DeformerDoc {
	static {
		// Runs once on first use of the class; if loading fails, class initialization fails and no
		// method here can be called.
		System.loadLibrary("stdeformer");
	}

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

	/**
	 * JNI binds natives by package, class and method name, so renaming any breaks linking at call
	 * time.
	 */
	public static native int calcImgRectNoInterpolate(Bitmap bmSrc, Bitmap bmDst, int x1, int y1, int x2, int y2, int[] repers, int power);

	public static native int calcImgRectInterpolate(Bitmap bmSrc, Bitmap bmDst, int x1, int y1, int x2, int y2, int[] repers, int power);

	public static native int calcImgFullSize(Bitmap bmSrc, Bitmap bmDst, int[] repers, int r_w, int r_h, int power, int[] prog);
	
	public static native int effectHandDraw(Bitmap bmSrc, Bitmap bmDst, int type);
}
