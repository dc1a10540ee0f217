package com.calroren.deformerplus;

import android.os.Environment;

import java.io.File;

/**
 * Names temp files (camera shots, Facebook downloads, pictures to send) in one folder on the
 * external storage.
 */
public class TempManager {

	/**
	 * The folder, ending with a slash.
	 */
	public String tmpPath;

	public TempManager() {
		tmpPath = Environment.getExternalStorageDirectory().toString() + "/" + DeformerDoc.MAIN_FOLDER_NAME + "/Temp/";
		new File(tmpPath).mkdirs();
	}

	/**
	 * Returns prefix + number + suffix + ext for the first number not in use, or null when the
	 * folder cannot be made.
	 */
	public String getFileName(String prefix, String suffix, String ext) {
		File dir = new File(tmpPath);
		dir.mkdirs();
		if (!dir.isDirectory())
			return null;
		for (int n = 1; ; n++) {
			File f = new File(dir, prefix + n + suffix + ext);
			if (!f.exists())
				return f.getPath();
		}
	}
}
