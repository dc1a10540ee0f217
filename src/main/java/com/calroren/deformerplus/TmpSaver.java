package com.calroren.deformerplus;

import android.os.Handler;

/**
 * Saves the picture or its animation to a temp file in the background. Progress reaches the
 * handler as arg1 0 to 100, and arg1 101 says the save has ended; GetTmpSavedFileName is then the
 * file, or null when it failed.
 */
public interface TmpSaver {
	boolean SaveTmpPhoto(Handler h);

	boolean SaveTmpAnimation(Handler h);

	String GetTmpSavedFileName();
}
