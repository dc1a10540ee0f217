/*
 * Runs an action once a set of Android runtime permissions is held, asking for the missing ones
 * first. Each static request method builds an anonymous InternalRequestPermissions whose process
 * override holds the action, and stores it in the shared internalRequest field. The constructor
 * checks permissions at once and either calls process directly or starts a system request,
 * sometimes after a rationale Snackbar. The hosting activity must forward its permission results
 * to onRequestPermissionsResult, which matches them against the stored request's code. It then
 * runs process, opens the overlay settings screen, or shows an error dialog.
 */
package com.calroren.deformerplus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.ArrayList;

public class RequestPermissions {
    public static final int RC_HANDLE_CAMERA_PERM = 1;
    public static final int RC_HANDLE_OPENIMAGE_PERM = 2;
    public static final int RC_HANDLE_CALLDORADO_PERM = 3;
    public static final int RC_HANDLE_ALERT_WINDOW_PERM = 4;

    /**
     * All the work happens in the constructor, so creating an instance is what starts the check.
     * process(Activity) is used for Activity owners and process(Fragment) for support-library
     * Fragment owners.
     */
    public static abstract class InternalRequestPermissions {
        public abstract void process(Activity activity);

        public abstract void process(android.support.v4.app.Fragment fragment);
        /**
         * The request code that onRequestPermissionsResult compares against to decide whether a
         * result belongs to this request.
         */
        public int rcID;
        public InternalRequestPermissions(Object owner, final String[] permissions, int _rcID, View v,
                                   int strID) {
            // Below API 23, permissions are granted at install time, so the action runs without
            // any runtime check.
            final boolean v23 = Build.VERSION.SDK_INT >= 23;
            // The owner may be an Activity or a support Fragment. A Fragment's host activity is
            // used for the permission checks. If the owner is neither, activity is null.
            Activity asActivity = owner instanceof Activity ? (Activity)owner : null;
            final android.support.v4.app.Fragment fragment =
                    owner instanceof android.support.v4.app.Fragment ? (android.support.v4.app.Fragment)owner : null;
            final Activity activity = fragment == null ? asActivity : fragment.getActivity();
            rcID = _rcID;

            if (!v23) {
                if (fragment == null) {
                    process(activity);
                } else {
                    process(fragment);
                }
            } else {
                // Collects only the permissions not yet granted.
                ArrayList<String> l = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++) {
                    if (ActivityCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        l.add(permissions[i]);
                    }
                }
                if (l.size() == 0) {
                    if (fragment == null) {
                        process(activity);
                    } else {
                        process(fragment);
                    }
                } else if (l.size() == 1 && l.get(0).compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0) {
                    if (fragment == null) {
                        process(activity);
                    } else {
                        process(fragment);
                    }
                } else {
                    int s = l.size();
                    final String[] p = new String[s];

                    // If any missing permission needs a rationale, a Snackbar is shown first.
                    // Otherwise the system request is made straight away.
                    boolean shouldShowRequestPermission = false;
                    for (int i = 0; i < l.size(); i++) {
                        p[i] = l.get(i);
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p[i])) {
                            shouldShowRequestPermission = true;
                        }
                    }
                    if (!shouldShowRequestPermission) {
                        // v23 is always true on this branch, so the choice depends only on whether
                        // the owner is a fragment. A fragment request routes the result to the
                        // fragment.
                        if (fragment != null && v23) {
                            fragment.requestPermissions(p, rcID);
                        } else {
                            ActivityCompat.requestPermissions(activity, p, rcID);
                        }
                    } else {

                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (fragment != null && v23) {
                                    fragment.requestPermissions(p, rcID);
                                } else {
                                    ActivityCompat.requestPermissions(activity, p, rcID);
                                }
                            }
                        };

                        // The indefinite Snackbar stays until the user taps OK, which makes the
                        // actual request. v must be a view attached to the screen.
                        Snackbar.make(v, strID, Snackbar.LENGTH_INDEFINITE)
                                .setAction(android.R.string.ok, listener)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Needs camera and both storage permissions before calling StartActivity.camera(). The
     * fragment variant is empty because the owner here is always an Activity.
     */
    static void requestCameraPermission(final StartActivity activity, View v) {
        internalRequest = new InternalRequestPermissions(activity,
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                RC_HANDLE_CAMERA_PERM,
                v,
                R.string.permission_camera) {
            @Override
            public void process(Activity act) {
                activity.camera();
            }

            @Override
            public void process(android.support.v4.app.Fragment fragment) {
            }
        };
    }

    /**
     * Needs both storage permissions before running StartActivity.onCreateInternal().
     */
    static void requestStoragePermission(final StartActivity activity, View v) {
        internalRequest = new InternalRequestPermissions(activity,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                RC_HANDLE_OPENIMAGE_PERM,
                v,
                R.string.permission_storage) {
            @Override
            public void process(Activity act) {
                activity.onCreateInternal();
            }

            @Override
            public void process(android.support.v4.app.Fragment fragment) {
            }
        };
    }

    /**
     * Requests a broad set of contacts, call, location, phone and overlay permissions. Once
     * granted, it broadcasts an init action restricted to this app's own package.
     */
    static void requestCalldoradoPermission(final Activity activity, View v) {
        internalRequest = new InternalRequestPermissions(activity,
                new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.PROCESS_OUTGOING_CALLS,
                        Manifest.permission.SYSTEM_ALERT_WINDOW,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED},
                RC_HANDLE_CALLDORADO_PERM,
                v,
                R.string.permission_contacts) {
            @Override
            public void process(Activity act) {
                // The broadcast is sent only when a TelephonyManager exists and reports a non-null
                // device id.
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(
                        Context.TELEPHONY_SERVICE);
                if (tm != null && tm.getDeviceId() != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.calldorado.android.intent.INITSDK");
                    intent.setPackage(activity.getApplicationContext().getPackageName());
                    activity.sendBroadcast(intent);
                }
            }

            @Override
            public void process(android.support.v4.app.Fragment fragment) {
            }
        };
    }

    /**
     * A single slot shared by all request methods. Starting a new request replaces the previous
     * one, so only the latest request's results are recognised.
     */
    public static RequestPermissions.InternalRequestPermissions internalRequest = null;

    /**
     * Returns true when the result belongs to the stored request and has been handled, and false
     * otherwise so the caller can deal with it.
     */
    final public static boolean onRequestPermissionsResult(final Activity activity, int requestCode, final String[] permissions, final int[] grantResults) {
        if (internalRequest != null && internalRequest.rcID == requestCode) {
            // The overlay code is checked against whether drawing over other apps is now allowed.
            // The block below still runs afterwards for the same call.
            if (requestCode == RC_HANDLE_ALERT_WINDOW_PERM) {
                boolean result = true;
                if (Build.VERSION.SDK_INT >= 23) {
                    result = Settings.canDrawOverlays(activity);
                }
                if (!result) {
                    showError(activity);
                } else {
                    internalRequest.process(activity);
                }
            }
            {
                // An interrupted request delivers empty arrays and counts as denied.
                boolean fOK = permissions.length > 0;
                boolean fCallRequestAlertWindowPerm = false;
                // Any denied permission other than overlay fails the whole request. A denied
                // overlay permission only sets a flag, and only while overlays are still not
                // allowed. For example, results {CAMERA granted, WRITE_EXTERNAL_STORAGE denied}
                // set fOK false and show the error dialog.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (permissions[i].compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0) {
                            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(activity)) {
                                fCallRequestAlertWindowPerm = true;
                            }
                        } else {
                            fOK = false;
                            break;
                        }
                    }
                }
                if (fOK) {
                    // When only the overlay permission is lacking, the settings screen is opened
                    // instead of running the action.
                    if (fCallRequestAlertWindowPerm) {
                        requestAlertWindowPerm(activity);
                    } else {
                        internalRequest.process(activity);
                    }
                } else {
                    showError(activity);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the system overlay-permission screen for this package. Its outcome comes back to the
     * activity under RC_HANDLE_ALERT_WINDOW_PERM.
     */
    static void requestAlertWindowPerm(Activity context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + packageName));
        context.startActivityForResult(intent, RC_HANDLE_ALERT_WINDOW_PERM);
    }

    /**
     * Shows an alert titled with the activity's title and the no_permission message. OK just
     * dismisses it, and the action is not run.
     */
    private static void showError(Activity activity) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getTitle())
                .setMessage(R.string.no_permission)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
