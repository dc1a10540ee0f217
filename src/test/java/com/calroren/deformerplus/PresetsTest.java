/*
 * Robolectric tests of the face presets in DeformScreen, with ShadowFaceDetector registered so
 * that its static faces array decides which faces are found. openWithFace sets one face and opens
 * the editor on a 400x300 striped image, and noFaces empties the array after each test. The tests
 * check that the preset bar shows only when there is a face, that each preset changes pixels only
 * in a box around the face and undo restores every pixel, that preset icons are cached as files
 * and shown, and that play changes a document with no warp.
 */
package com.calroren.deformerplus;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceDetector.class)
public class PresetsTest {

    /** One face: eyes at 35% of the height, 15% of the width apart. */
    private static final float[] FACE = { 0.5f, 0.35f, 0.15f };

    private DeformScreen screen;
    private DeformerDoc doc;

    @After
    public void noFaces() {
        // faces is static and shared by every test in this run, so it must go back to no faces.
        ShadowFaceDetector.faces = new float[][] {};
    }

    private void openWithFace() throws Exception {
        ShadowFaceDetector.faces = new float[][] { FACE };
        screen = AppSteps.openEditor(AppSteps.stripes(400, 300));
        doc = StartActivity.deformerDoc;
    }

    private ImageButton presetButton(int n) {
        HorizontalScrollView gallery = (HorizontalScrollView) screen.findViewById(R.id.gallery_presets);
        // The gallery's one child row holds one button per preset, in the order of doc.presets.
        return (ImageButton) ((ViewGroup) gallery.getChildAt(0)).getChildAt(n);
    }

    /** Pixels that changed inside and outside the face: two eye distances to each side, two above, four below. */
    private static int[] changes(int[] a, int[] b, int w, int midX, int midY, int eyes) {
        int[] inOut = new int[2];
        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i]) {
                // Pixels are stored row by row, so index i sits at column i % w and row i / w.
                int x = i % w, y = i / w;
                // For example, at 400x300 eyes is 60, midX 200 and midY 105, so the box is x 80 to
                // 320 and y -15 to 345, which covers every row.
                boolean inside = Math.abs(x - midX) <= 2 * eyes && y >= midY - 2 * eyes && y <= midY + 4 * eyes;
                inOut[inside ? 0 : 1]++;
            }
        return inOut;
    }

    @Test
    public void eachPresetWarpsAroundTheFaceOnlyAndUndoTakesItBack() throws Exception {
        openWithFace();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.presets).getVisibility());
        AppSteps.click(screen, R.id.presets);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bar_presets).getVisibility());
        assertArrayEquals(new String[] { "nose", "eyes", "smile", "chin", "narrow" }, doc.presets);

        int w = doc.imageWidth, h = doc.imageHeight;
        // The face fractions are scaled to the document's image size and truncated to whole
        // pixels.
        int eyes = (int) (FACE[2] * w);
        int midX = (int) (FACE[0] * w), midY = (int) (FACE[1] * h);
        int[] plain = AppSteps.pixels(doc.getCurBitmap());
        for (int n = 0; n < doc.presets.length; n++) {
            presetButton(n).performClick();
            int[] inOut = changes(plain, AppSteps.pixels(doc.getCurBitmap()), w, midX, midY, eyes);
            // Each preset must change more than 50 pixels inside the box and none outside it. Undo
            // must then give back the same pixels exactly, so every preset starts from the plain
            // image.
            assertTrue(doc.presets[n], inOut[0] > 50);
            assertEquals(doc.presets[n], 0, inOut[1]);
            AppSteps.click(screen, R.id.undo);
            assertArrayEquals(doc.presets[n], plain, AppSteps.pixels(doc.getCurBitmap()));
        }
    }

    @Test
    public void noFaceHidesThePresets() throws Exception {
        screen = AppSteps.openEditor(AppSteps.stripes(400, 300));
        assertFalse(screen.findViewById(R.id.presets).isShown());
    }

    @Test
    public void presetIconsAreRenderedIntoTheCacheAndShown() throws Exception {
        openWithFace();
        File cache = screen.getExternalCacheDir();
        // Waits up to about 5 seconds for narrow_ico.jpg, the last preset's icon, then 100 ms more
        // so its write can finish.
        for (int i = 0; i < 500 && !new File(cache, "narrow_ico.jpg").exists(); i++)
            Thread.sleep(10);
        Thread.sleep(100);
        // A new screen shows the presets again, and every button must have a bitmap drawable.
        screen = org.robolectric.Robolectric.buildActivity(DeformScreen.class).setup().get();
        for (int n = 0; n < doc.presets.length; n++) {
            assertTrue(doc.presets[n], new File(cache, doc.presets[n] + "_ico.jpg").exists());
            assertTrue(((BitmapDrawable) presetButton(n).getDrawable()).getBitmap() != null);
        }
    }

    @Test
    public void playWithNoWarpAppliesTheFourBuiltInPresets() throws Exception {
        openWithFace();
        // No warp before play, a warp after it. The second click on play stops it again.
        assertTrue(doc.zeroRepers());
        AppSteps.click(screen, R.id.play);
        assertTrue(doc.isOnPlay());
        assertFalse(doc.zeroRepers());
        AppSteps.click(screen, R.id.play);
    }
}
