package com.calroren.deformerplus;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** What a user does to get somewhere in the app, and the waits that the app's threads need. */
final class AppSteps {

    /** Puts the app's shared state back to a fresh start, as a new process would have it. */
    static void freshProcess() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        MediaProviderStandIn.scanned.clear();
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        ReflectionHelpers.setStaticField(DeformerDocFactory.class, "globalDoc", null);
        StartActivity.deformerDoc = null;
        StartActivity.tempManager = null;
        ReflectionHelpers.setStaticField(DeformScreen.class, "sendMode", false);
        DeformScreen.useBlackBckg = false;
        StartActivity.needLoadProjects = false;
        StartActivity.callInAppOnStart = false;
    }

    /** The launcher that startApp made, to take it through its life. */
    static org.robolectric.android.controller.ActivityController<StartActivity> launcher;

    /** Starts the launcher and allows the storage permission. */
    static StartActivity startApp() {
        freshProcess();
        launcher = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = launcher.get();
        answerPermissions(activity, true);
        return activity;
    }

    /** Answers the last permission request as the user would. */
    static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow)
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }

    /** A photo with detail everywhere: colour stripes across a gradient. */
    static Bitmap stripes(int w, int h) {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bm.setPixel(x, y, Color.rgb((x / 8) % 2 == 0 ? 230 : 20, (y / 8) % 2 == 0 ? 220 : 30, x * 255 / w));
        return bm;
    }

    static File writeJpeg(Bitmap bm, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    /** Starts the app, loads the photo as the camera and Facebook paths do, and opens the editor. */
    static DeformScreen openEditor(Bitmap photo) throws IOException {
        StartActivity start = startApp();
        File file = writeJpeg(photo, new File(StartActivity.tempManager.getFileName("Test", "", ".jpg")));
        StartActivity.deformerDoc.loadImage(file.getPath());
        DeformScreen screen = Robolectric.buildActivity(DeformScreen.class).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** A one-finger drag on the view, in view coordinates. */
    static void drag(View view, float x0, float y0, float x1, float y1, int steps) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= steps; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        waitForMouseThread(StartActivity.deformerDoc);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 10 + 10, MotionEvent.ACTION_UP, x1, y1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Holds a finger still on the view for a while, for the timed tools. */
    static void hold(View view, float x, float y, long millis) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x, y, 0));
        synchronized (StartActivity.deformerDoc) {
            // a tick that was running when the timer stopped has ended
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the document's mouse thread has worked off every queued move. */
    static void waitForMouseThread(DeformerDoc doc) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (doc) {
                if (doc.mouseEvents.isEmpty() && ((Thread) doc.mouseThread).getState() == Thread.State.WAITING)
                    break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Where an image point shows on the editor's view. */
    static float[] onView(DeformScreenView view, float x, float y) {
        float[] pt = { x, y };
        view.getImageMatrix().mapPoints(pt);
        return pt;
    }

    /** Clicks the view as a tap does. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next activity started from the app that is not a permission request. */
    static android.content.Intent nextStarted(Activity activity) {
        android.content.Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    static int[] pixels(Bitmap bm) {
        int[] p = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(p, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        return p;
    }
}
