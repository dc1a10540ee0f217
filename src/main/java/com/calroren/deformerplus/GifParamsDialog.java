/*
 * Shows a dialog for the GIF export settings (duration, frame rate, dither) and saves the choices
 * to Prefs when OK is pressed. With a callback, the dialog can be skipped entirely once the user
 * has ticked "don't show", and the callback runs straight away. Without a callback, it acts as a
 * plain settings editor.
 */
package com.calroren.deformerplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class GifParamsDialog {

    interface OnOk {
        void onOk(final Activity activity);
    }

    void show(final Activity activity,final OnOk onOk) {

        // The skip applies only when a callback is given, so a null onOk always shows the dialog.
        if (onOk != null && Prefs.getGifDontshow(activity)) {
            onOk.onOk(activity);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(activity.getString(R.string.videopatams));

            final View view = activity.getLayoutInflater().inflate(R.layout.video_params, null);
            final TextView editDuration = (TextView) view.findViewById(R.id.editDuratiuon);
            editDuration.setText(Integer.toString(Prefs.getGifDuration(activity)));

            final SeekBar seekDuration = (SeekBar) view.findViewById(R.id.seekDuration);
            // The seek bar covers progress 0..9, which maps to durations 1..10 through the +1/-1
            // offsets used below. For example, a stored 4 sets progress 3.
            seekDuration.setMax(9);
            seekDuration.setProgress(Prefs.getGifDuration(activity) - 1);

            final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.fps);
            // Stored values other than 10 or 25 select the 25 button.
            int fpsID = R.id.fps25;
            switch (Prefs.getGifFps(activity)) {
                case 10:
                    fpsID = R.id.fps10;
                    break;
                case 25:
                    fpsID = R.id.fps25;
                    break;
            }
            radioGroup.check(fpsID);
            final CheckBox chkDither = (CheckBox) view.findViewById(R.id.dither);
            chkDither.setChecked(Prefs.getGifDither(activity));

            // The "don't show" choice is saved only on the callback path, so the box is hidden
            // when there is no callback.
            if (onOk == null) {
                view.findViewById(R.id.dontshow).setVisibility(View.GONE);
            }

            seekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags rewrite the label, as the label shows progress+1. Dragging
                    // to progress 7 shows 8.
                    if (fromUser) {
                        editDuration.setText(Integer.toString(progress + 1));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            alert.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The duration is read back from the seek bar, not the text view, so
                            // the saved value stays within 1..10.
                            Prefs.setGifDuration(activity, seekDuration.getProgress() + 1);
                            // If no radio button is checked, the id is -1, no case matches, and 25
                            // is kept.
                            int fps = 25;
                            switch (radioGroup.getCheckedRadioButtonId()) {
                                case R.id.fps25:
                                    fps = 25;
                                    break;
                                case R.id.fps10:
                                    fps = 10;
                                    break;
                            }
                            Prefs.setGifFps(activity, fps);
                            Prefs.setGifDither(activity, chkDither.isChecked());
                            if (onOk != null) {
                                // The checkbox is looked up here because it exists in the layout
                                // even when hidden. It is read only on this path.
                                Prefs.setGifDontshow(activity, ((CheckBox) view.findViewById(
                                        R.id.dontshow)).isChecked());
                                onOk.onOk(activity);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                // Cancel does nothing, so all stored preferences stay as they were
                                // and the callback is not run.
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                }
                            });

            alert.show();
        }
    }
}
