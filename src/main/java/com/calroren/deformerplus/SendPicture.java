/*
 * Builds and shows the choice dialog in the constructor, so making the object is all a caller
 * does. Picking the second item starts the animation save and the first the photo save. The saver
 * reports through the handler made in send, which moves the progress dialog and, on the end
 * message, dismisses it and shares the saved file as GIF or JPEG.
 */
package com.calroren.deformerplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;

/**
 * Asks whether to send the photo or the animation, saves it through the TmpSaver with a progress
 * dialog and hands the file to Android's share chooser.
 */
public class SendPicture {

	private final Activity activity;
	private final TmpSaver saver;

	public SendPicture(Activity activity, TmpSaver saver) {
		this.activity = activity;
		this.saver = saver;

		String[] items = { activity.getString(R.string.send_photo), activity.getString(R.string.send_animation) };
		new AlertDialog.Builder(activity)
				.setTitle(R.string.send_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						send(which == 1);
					}
				})
				.show();
	}

	private void send(final boolean animation) {
		final ProgressDialog progress = new ProgressDialog(activity);
		// The animation save gets a bar that takes the percent messages; the photo save only a
		// spinner.
		progress.setProgressStyle(animation ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
		progress.setMessage(activity.getString(R.string.render));
		progress.setCancelable(false);

		// arg1 up to 100 is progress, 101 ends the save
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 <= 100) {
					progress.setProgress(msg.arg1);
					return;
				}
				if (progress.isShowing())
					progress.dismiss();
				// A failed save leaves the file name null, which share turns into the cannot-write
				// toast instead of the chooser.
				share(saver.GetTmpSavedFileName(), animation ? "image/gif" : "image/jpeg");
			}
		};

		progress.show();
		// False means the save never started and no end message will come, so the dialog is closed
		// here.
		boolean started = animation ? saver.SaveTmpAnimation(handler) : saver.SaveTmpPhoto(handler);
		if (!started) {
			progress.dismiss();
			share(null, null);
		}
	}

	private void share(String fileName, String type) {
		// Both a failed save and a save that never started arrive here with a null name.
		if (fileName == null) {
			Toast.makeText(activity, activity.getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_title)));
	}
}
