package com.calroren.deformerplus;

import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** What a user does to get somewhere in the app. */
final class AppSteps {

    /** Starts the launcher and allows the storage permission. */
    static StartActivity startApp() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        answerPermissions(activity, true);
        return activity;
    }

    /** Answers the last permission request as the user would. */
    static void answerPermissions(android.app.Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow)
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }
}
