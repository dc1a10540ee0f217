package com.calroren.deformerplus;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Tells the media scanner about one new file, so the gallery shows it, then disconnects.
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private final MediaScannerConnection connection;
	private final File file;

	public SingleMediaScanner(Context context, File file) {
		this.file = file;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	public void onMediaScannerConnected() {
		connection.scanFile(file.getAbsolutePath(), null);
	}

	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}
}
