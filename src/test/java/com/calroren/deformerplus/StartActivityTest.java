/*
 * Robolectric tests that drive the start screen and the editor through what a user does: answering
 * the storage permission, taking a photo, opening a project, pressing back, changing settings and
 * reading the tooltips. They also check that the boot receiver is registered. The tests share
 * static state on StartActivity, such as deformerDoc, needLoadProjects, callInAppOnStart and
 * showTooltips, so most of them begin through an AppSteps helper rather than building activities
 * by hand. Results are read back from Robolectric shadows: the latest AlertDialog, the next Intent
 * an activity started, and the toasts shown.
 */
package com.calroren.deformerplus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void grantedStorageShowsTheStartScreenWithTheDemoProjects() {
        StartActivity activity = AppSteps.startApp();

        GridView grid = (GridView) activity.findViewById(R.id.projects);
        // Storage is granted in startApp, so the grid must already hold the two demo projects, and
        // the camera and facebook buttons must be visible.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.facebook).getVisibility());
    }

    @Test
    public void deniedStorageShowsNoPermission() {
        // StartActivity is built directly here rather than through startApp, so the test itself
        // answers the permission request.
        AppSteps.freshProcess();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        AppSteps.answerPermissions(activity, false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_permission), shadowOf(dialog).getMessage().toString());
        // A refused permission must leave no document behind; deformerDoc stays null.
        assertNull(StartActivity.deformerDoc);
    }

    @Test
    public void rationaleShowsASnackbarWhoseOkAsksAgain() {
        AppSteps.freshProcess();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        View root = activity.getWindow().getDecorView();
        // The snackbar is looked up on the decor view by the design library's own ids for its text
        // and action.
        TextView text = (TextView) root.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.permission_storage), text.getText().toString());
        root.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // A yes to the second request must load the same two demo projects as a plain grant.
        AppSteps.answerPermissions(activity, true);
        assertEquals(2, ((GridView) activity.findViewById(R.id.projects)).getAdapter().getCount());
    }

    /**
     * Clicking camera first asks for a permission, answered yes here, and only then starts the
     * capture intent. That intent is returned so a test can hand it back through receiveResult as
     * the matching request.
     */
    private static Intent cameraCapture(StartActivity start) {
        start.findViewById(R.id.camera).performClick();
        AppSteps.answerPermissions(start, true);
        Intent capture = AppSteps.nextStarted(start);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        return capture;
    }

    @Test
    public void cameraPhotoOpensInTheEditor() throws Exception {
        StartActivity start = AppSteps.startApp();
        Intent capture = cameraCapture(start);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String path = MediaProviderStandIn.pathOf(output);
        // The test writes a 300 x 400 JPEG to the path the capture intent names, as if the camera
        // had saved the photo there.
        AppSteps.writeJpeg(AppSteps.stripes(300, 400), new File(path));

        shadowOf(start).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(DeformScreen.class.getName(), AppSteps.nextStarted(start).getComponent().getClassName());
        assertEquals(300, StartActivity.deformerDoc.initialImage.getWidth());
        // Canonical paths are compared so that two spellings of the same file still match.
        assertEquals(path, new File(StartActivity.deformerDoc.initialFileName).getCanonicalPath());
    }

    @Test
    public void cancelledCameraStaysOnTheStartScreen() {
        StartActivity start = AppSteps.startApp();
        Intent capture = cameraCapture(start);
        shadowOf(start).receiveResult(capture, Activity.RESULT_CANCELED, null);
        // A cancelled capture must start nothing and leave the start screen open.
        assertNull(AppSteps.nextStarted(start));
        assertFalse(start.isFinishing());
    }

    @Test
    public void tappingAProjectOpensItInTheEditor() {
        StartActivity start = AppSteps.startApp();
        GridView grid = (GridView) start.findViewById(R.id.projects);
        grid.performItemClick(null, 0, 0);
        assertEquals(DeformScreen.class.getName(), AppSteps.nextStarted(start).getComponent().getClassName());
        // Item 0 of the adapter is the full path of sample1.dfm2 in the deformations folder, and
        // opening it must also fill scaledBitmap.
        assertEquals(grid.getAdapter().getItem(0), new File(StartActivity.deformerDoc.getDeformationsPath(), "sample1.dfm2").getPath());
        assertNotNull(StartActivity.deformerDoc.scaledBitmap);
    }

    /**
     * Idling the main looper after the click lets work the dialog button posted run before the
     * test asserts.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backFromTheEditorAsksToSaveAndEveryFourthTimeAboutTheStore() throws Exception {
        DeformScreen screen = AppSteps.openEditor(AppSteps.stripes(400, 300));
        DeformScreenView view = (DeformScreenView) screen.findViewById(R.id.image_view);
        // The drag changes the picture, so leaving has something to save and the save question
        // appears.
        AppSteps.drag(view, 100, 100, 140, 100, 4);
        screen.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.asksave), shadowOf(ask).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(StartActivity.deformerDoc.getDeformationsPath(), "Deformation.dfm2").exists());
        assertTrue(StartActivity.needLoadProjects);
        assertTrue(screen.isFinishing());

        // The save above was the first back. Fresh editors with no edits finish at once on the
        // second and third back, while the fourth stays open and asks about the store instead:
        // time 2 and 3 give true, time 4 gives false.
        for (int time = 2; time <= 4; time++) {
            screen = Robolectric.buildActivity(DeformScreen.class).setup().get();
            screen.onBackPressed();
            assertEquals(time < 4, screen.isFinishing());
        }
        assertEquals(screen.getString(R.string.askinapp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(StartActivity.callInAppOnStart);
        assertTrue(screen.isFinishing());

        // Pausing and resuming the launcher consumes callInAppOnStart and starts the market
        // intent.
        StartActivity start = AppSteps.launcher.pause().resume().get();
        assertFalse(StartActivity.callInAppOnStart);
        Intent store = AppSteps.nextStarted(start);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.calroren.deformerplus", store.getDataString());
        assertEquals(3, ((GridView) start.findViewById(R.id.projects)).getAdapter().getCount());
    }

    @Test
    public void backOnTheStartScreenCountsTheWallAd() {
        StartActivity start = AppSteps.startApp();
        // Under Robolectric finishing only sets a flag, so the same activity keeps taking back
        // presses. Backs 1 to 3 finish, and back 4 shows a dialog that is refused here.
        for (int time = 1; time <= 3; time++) {
            start.onBackPressed();
            assertTrue(start.isFinishing());
        }
        start.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        start.onBackPressed();
        start.onBackPressed();
        start.onBackPressed();
        start.onBackPressed();
        // The next four backs, 5 to 8, repeat the pattern, so back 8 asks again, and this time yes
        // opens the store page.
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent store = AppSteps.nextStarted(start);
        assertEquals("market://details?id=com.calroren.deformerplus", store.getDataString());
    }

    @Test
    public void settingsTakeEffectOnReturnAndAboutShowsItsScreen() throws Exception {
        DeformScreen screen = AppSteps.openEditor(AppSteps.stripes(400, 300));
        assertFalse(StartActivity.deformerDoc.oldStyleUndo);
        shadowOf(screen).clickMenuItem(R.id.settings);
        Intent settings = AppSteps.nextStarted(screen);
        assertEquals(Prefs.class.getName(), settings.getComponent().getClassName());

        // Prefs is built from the very intent the editor started. The checkbox changes are saved
        // to the preferences the editor reads.
        PreferenceActivity prefs = Robolectric.buildActivity(Prefs.class, settings).setup().get();
        ((CheckBoxPreference) prefs.findPreference("oldStyleUndo")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("showToolTips")).setChecked(false);
        ((CheckBoxPreference) prefs.findPreference("darkBckg")).setChecked(true);
        // The changes must take effect even though the result is RESULT_CANCELED.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(StartActivity.deformerDoc.oldStyleUndo);
        assertFalse(StartActivity.showTooltips);
        AppSteps.click(screen, R.id.hide);
        // With darkBckg on, the play button shown after hide must use the dark drawable.
        assertEquals(R.drawable.play_dark, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.play)).getDrawable()).getCreatedFromResId());

        shadowOf(screen).clickMenuItem(R.id.about);
        Intent about = AppSteps.nextStarted(screen);
        Activity aboutScreen = Robolectric.buildActivity(About.class, about).setup().get();
        // The About screen's content view is a group whose first child is a TextView holding the
        // app name.
        ViewGroup content = (ViewGroup) ((ViewGroup) aboutScreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(aboutScreen.getString(R.string.app_name), ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void tooltipShowsOnTheFirstThreeEditorOpens() throws Exception {
        // openEditor is the first open and the loop adds three more, four in all. Only three
        // toasts may appear, and idling lets the posted toasts show.
        AppSteps.openEditor(AppSteps.stripes(400, 300));
        for (int i = 0; i < 3; i++)
            Robolectric.buildActivity(DeformScreen.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(3, ShadowToast.shownToastCount());
        TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.movetip), message.getText().toString());
    }

    @Test
    public void bootReceiverIsRegisteredAndRuns() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        assertEquals(BootReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // onReceive is called directly and only has to finish without throwing.
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), boot);
    }
}
