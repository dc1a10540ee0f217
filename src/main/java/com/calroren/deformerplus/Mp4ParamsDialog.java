/*
 * Shows a dialog for the MP4 export settings (duration, frame rate, loop) and writes the chosen
 * values to Prefs on OK. When a callback is supplied and the stored "don't show" flag is set, the
 * dialog is skipped and the callback fires at once. Without a callback, the dialog always appears
 * and only edits the settings. The duration slider and its label stay in step through the change
 * listener, and the slider value is what gets saved.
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

public class Mp4ParamsDialog {

    interface OnOk {
        void onOk(final Activity activity);
    }

    void show(final Activity activity,final OnOk onOk) {

        // A null onOk bypasses the skip check, so the dialog is always shown for pure settings
        // editing.
        if (onOk != null && Prefs.getMp4Dontshow(activity) ) {
            onOk.onOk(activity);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(activity.getString(R.string.videopatams));

            final View view = activity.getLayoutInflater().inflate(R.layout.mp4_params, null);
            final TextView editDuration = (TextView) view.findViewById(R.id.editDuratiuon);
            editDuration.setText(Integer.toString(Prefs.getMp4Duration(activity)));

            final SeekBar seekDuration = (SeekBar) view.findViewById(R.id.seekDuration);
            // With a max of 9, progress 0..9 stands for 1..10 seconds. A stored duration of 6 puts
            // the thumb at progress 5.
            seekDuration.setMax(9);
            seekDuration.setProgress(Prefs.getMp4Duration(activity) - 1);

            final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.fps);
            // Stored values other than 10, 15, 25 or 30 select the 25 button.
            int fpsID = R.id.fps25;
            switch (Prefs.getMp4Fps(activity)) {
                case 10:
                    fpsID = R.id.fps10;
                    break;
                case 15:
                    fpsID = R.id.fps15;
                    break;
                case 25:
                    fpsID = R.id.fps25;
                    break;
                case 30:
                    fpsID = R.id.fps30;
                    break;
            }
            radioGroup.check(fpsID);
            final CheckBox chkLoop = (CheckBox) view.findViewById(R.id.loop);
            chkLoop.setChecked(Prefs.getMp4Loop(activity));

            // The "don't show" flag is only stored when a callback exists (see the OK handler), so
            // the box is hidden otherwise.
            if (onOk == null ) {
                view.findViewById(R.id.dontshow).setVisibility(View.GONE);
            }

            seekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic changes are ignored. A user drag to progress 2 shows "3" in the
                    // label.
                    if (fromUser) {
                        editDuration.setText(Integer.toString(progress + 1));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            alert.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Saving from the seek bar rather than the label keeps the stored
                            // duration within 1..10. A progress of 9 saves 10.
                            Prefs.setMp4Duration(activity, seekDuration.getProgress() + 1);
                            // If the group reports no checked button (-1), no case matches and 25
                            // is saved.
                            int fps = 25;
                            switch (radioGroup.getCheckedRadioButtonId()) {
                                case R.id.fps15:
                                    fps = 15;
                                    break;
                                case R.id.fps25:
                                    fps = 25;
                                    break;
                                case R.id.fps30:
                                    fps = 30;
                                    break;
                                case R.id.fps10:
                                    fps = 10;
                                    break;
                            }
                            Prefs.setMp4Fps(activity, fps);
                            Prefs.setMp4Loop(activity, chkLoop.isChecked());
                            if (onOk != null) {
                                // The checkbox is fetched from the inflated view at click time. It
                                // is saved only on the callback path, before the callback runs.
                                Prefs.setMp4Dontshow(activity, ((CheckBox) view.findViewById(
                                        R.id.dontshow)).isChecked());
                                onOk.onOk(activity);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                // Cancel leaves every preference unchanged and skips the callback.
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                }
                            });

            alert.show();
        }
    }
}
