/*
 * Drives the editor screen under Robolectric as a user would: each test opens a 400 x 300 striped
 * photo, taps the screen's buttons, drags or holds on the image view, then checks the displacement
 * field repers and the rendered bitmap. repers holds an x, y pair per image pixel, read through dx
 * and dy; per the move check, a negative dx means a pixel shows what lay to its left. AppSteps
 * waits for the document's mouse thread and the main looper after each gesture, so the state read
 * afterwards is settled.
 */
package com.calroren.deformerplus;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeformScreenTest {

    private DeformScreen screen;
    private DeformScreenView view;
    private DeformerDoc doc;

    /**
     * AppSteps.openEditor resets the shared static state before loading the photo, so every test
     * calls this first and starts from the same document.
     */
    private void open() throws Exception {
        screen = AppSteps.openEditor(AppSteps.stripes(400, 300));
        view = (DeformScreenView) screen.findViewById(R.id.image_view);
        doc = StartActivity.deformerDoc;
    }

    /** Picks a tool in the tools bar, as the user does. */
    private void pickTool(int toolId) {
        // Clicks the tools button before the tool's own button.
        AppSteps.click(screen, R.id.tools);
        AppSteps.click(screen, toolId);
    }

    /** Drags (move tool) or holds (timed tools) at image point (x, y), 30 pixels to the right. */
    private void use(int x, int y) throws Exception {
        // Touches are given in view coordinates, so the image point is mapped through the view's
        // image matrix first.
        float[] p = AppSteps.onView(view, x, y);
        // Timed tools act while the finger stays down and get a 250 ms hold; the others get a
        // six-step drag 30 view pixels to the right.
        if (doc.tool[0].timed())
            AppSteps.hold(view, p[0], p[1], 250);
        else
            AppSteps.drag(view, p[0], p[1], p[0] + 30, p[1], 6);
    }

    /**
     * repers stores x and y interleaved, row after row, so pixel (x, y) starts at index (y *
     * imageWidth + x) * 2; e.g. (10, 2) in a 400-wide image is index 1620.
     */
    private int dx(int x, int y) {
        return doc.repers[(y * doc.imageWidth + x) * 2];
    }

    private int dy(int x, int y) {
        return doc.repers[(y * doc.imageWidth + x) * 2 + 1];
    }

    @Test
    public void eachToolWarpsAroundTheTouchAsItsNameSays() throws Exception {
        open();
        int[] tools = { R.id.tool_move, R.id.tool_zoomin, R.id.tool_zoomout, R.id.tool_rotleft,
                R.id.tool_rotright, R.id.tool_bomb };
        // The touch is at the picture's centre, (200, 150) for the 400 x 300 photo.
        int cx = doc.imageWidth / 2, cy = doc.imageHeight / 2;
        int[] plain = AppSteps.pixels(doc.getCurBitmap());
        int[][] fields = new int[tools.length][];
        for (int t = 0; t < tools.length; t++) {
            doc.undo();
            doc.undo();
            pickTool(tools[t]);
            use(cx, cy);
            // A copy, so the checks after the loop can put each tool's field back into doc.repers
            // one at a time.
            fields[t] = doc.repers.clone();
            int[] warped = AppSteps.pixels(doc.getCurBitmap());
            int w = doc.imageWidth;
            int near = 0;
            // Counts changed pixels in the 41 x 41 square around the touch; more than 20 must
            // differ, while pixel (5, 5) near the corner must stay as it was.
            for (int y = cy - 20; y <= cy + 20; y++)
                for (int x = cx - 20; x <= cx + 20; x++)
                    if (plain[y * w + x] != warped[y * w + x])
                        near++;
            assertTrue("tool " + t + " near the touch", near > 20);
            assertEquals("tool " + t + " far away", plain[5 * w + 5], warped[5 * w + 5]);
        }
        // move: the picture follows the drag to the right, so pixels show what lay to their left,
        // and not what lay above or below
        doc.repers = fields[0];
        // The point 30 pixels right of the start must have a negative dx and a dy at most a
        // quarter of its size; e.g. dx -24 allows dy from -6 to 6.
        assertTrue(dx(cx + 30, cy) < 0 && Math.abs(dy(cx + 30, cy)) * 4 <= -dx(cx + 30, cy));
        // zoom in shows points nearer the centre, zoom out farther away
        doc.repers = fields[1];
        // Checked 10 pixels right of the centre for dx and 10 below it for dy; zoom out must give
        // the opposite signs.
        assertTrue(dx(cx + 10, cy) < 0 && dy(cx, cy + 10) < 0);
        doc.repers = fields[2];
        assertTrue(dx(cx + 10, cy) > 0 && dy(cx, cy + 10) > 0);
        // rotate left and right turn the same point opposite ways, across the radius and not
        // towards the centre
        doc.repers = fields[3];
        // From 2 to 39 pixels right of the centre, |dx| must be at most a third of |dy|; e.g. dy 9
        // allows dx up to 3.
        for (int r = 2; r < 40; r++)
            assertTrue("rotate at " + r, Math.abs(dx(cx + r, cy)) * 3 <= Math.abs(dy(cx + r, cy)));
        int left = dy(cx + 10, cy);
        doc.repers = fields[4];
        int right = dy(cx + 10, cy);
        // The point 10 right of the centre must move in y under both rotations, with opposite
        // signs.
        assertTrue(left != 0 && Integer.signum(left) == -Integer.signum(right));
        // explosion scatters: neighbours move different ways
        doc.repers = fields[5];
        // The points (cx + 6, cy) and (cx - 6, cy + 6) must get different dx.
        assertNotEquals(dx(cx + 6, cy), dx(cx - 6, cy + 6));
    }

    @Test
    public void undoBrushFadesTheWarpBack() throws Exception {
        open();
        int cx = doc.imageWidth / 2, cy = doc.imageHeight / 2;
        pickTool(R.id.tool_zoomin);
        use(cx, cy);
        // The shift 10 pixels right of the centre must be non-zero after zoom in and smaller after
        // the undo brush at the same place.
        int warped = Math.abs(dx(cx + 10, cy));
        pickTool(R.id.tool_undo);
        use(cx, cy);
        int faded = Math.abs(dx(cx + 10, cy));
        assertTrue(warped > 0 && faded < warped);
    }

    @Test
    public void sizeAndStrengthButtonsScaleTheWarp() throws Exception {
        open();
        int cx = doc.imageWidth / 2, cy = doc.imageHeight / 2;
        pickTool(R.id.tool_zoomin);
        int[] reach = new int[3];
        int[] sizes = { R.id.tool_small, R.id.tool_mid, R.id.tool_large };
        for (int s = 0; s < 3; s++) {
            doc.undo();
            doc.undo();
            AppSteps.click(screen, R.id.tools);
            AppSteps.click(screen, sizes[s]);
            use(cx, cy);
            // Reach counts pixels right of the centre until the first zero dx, stopping at cx so
            // the walk stays inside the image.
            while (reach[s] < cx && dx(cx + reach[s] + 1, cy) != 0)
                reach[s]++;
        }
        // Small, mid and large must each reach strictly farther than the one before.
        assertTrue(reach[0] < reach[1] && reach[1] < reach[2]);

        int[] push = new int[3];
        // High, medium and low in that order, so the push must fall at each step and still stay
        // above zero.
        int[] strengths = { R.id.strength_h, R.id.strength_m, R.id.strength_l };
        for (int s = 0; s < 3; s++) {
            doc.undo();
            doc.undo();
            AppSteps.click(screen, R.id.tools);
            AppSteps.click(screen, strengths[s]);
            // The move tool is picked again after the strength click; push is how far left the
            // point 30 right of the start takes its pixel from.
            pickTool(R.id.tool_move);
            use(cx, cy);
            push[s] = -dx(cx + 30, cy);
        }
        assertTrue(push[0] > push[1] && push[1] > push[2] && push[2] > 0);
    }

    @Test
    public void moveFollowsASecondFinger() throws Exception {
        open();
        int w = doc.imageWidth;
        // Two fingers half an image width apart on row 100; twoFingers moves both down in steps of
        // 5, to 25 view pixels.
        float[] a = AppSteps.onView(view, w / 4, 100);
        float[] b = AppSteps.onView(view, 3 * w / 4, 100);
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, a[0], a[1], 0));
        // The pointer index 1 is shifted into the action, so the second pointer counts as newly
        // down.
        view.dispatchTouchEvent(twoFingers(t, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b, 0));
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(twoFingers(t, android.view.MotionEvent.ACTION_MOVE, a, b, i * 5));
        AppSteps.waitForMouseThread(doc);
        // Both spots 25 rows below the start must have negative dy, so each finger dragged its own
        // part of the picture.
        assertTrue(dy(w / 4, 100 + 25) < 0);
        assertTrue(dy(3 * w / 4, 100 + 25) < 0);
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both count as hidden.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The resource the button's drawable was made from, read through the Robolectric shadow, tells
     * the play icons from the pause icon.
     */
    private int iconOf(int id) {
        return org.robolectric.Shadows.shadowOf(((android.widget.ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void undoAndRedoStepTwoEditsBackAndForth() throws Exception {
        open();
        int[] plain = AppSteps.pixels(doc.getCurBitmap());
        // Before any edit there is nothing to undo, so the undo button must be hidden.
        assertFalse(shown(R.id.undo));
        use(100, 100);
        int[] first = AppSteps.pixels(doc.getCurBitmap());
        use(200, 120);
        int[] second = AppSteps.pixels(doc.getCurBitmap());
        assertTrue(shown(R.id.undo));
        assertFalse(shown(R.id.redo));

        // Each undo must bring back the exact pixels of the step before and redo must retrace them
        // in order; at either end the matching button hides.
        AppSteps.click(screen, R.id.undo);
        assertArrayEquals(first, AppSteps.pixels(doc.getCurBitmap()));
        assertTrue(shown(R.id.undo) && shown(R.id.redo));
        AppSteps.click(screen, R.id.undo);
        assertArrayEquals(plain, AppSteps.pixels(doc.getCurBitmap()));
        assertFalse(shown(R.id.undo));

        AppSteps.click(screen, R.id.redo);
        assertArrayEquals(first, AppSteps.pixels(doc.getCurBitmap()));
        AppSteps.click(screen, R.id.redo);
        assertArrayEquals(second, AppSteps.pixels(doc.getCurBitmap()));
        assertFalse(shown(R.id.redo));
    }

    @Test
    public void oldStyleUndoStepsThePowerByEight() throws Exception {
        // Committed before open, so the setting is already stored when the editor starts.
        android.preference.PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("oldStyleUndo", true).commit();
        open();
        int[] plain = AppSteps.pixels(doc.getCurBitmap());
        use(100, 100);
        AppSteps.click(screen, R.id.undo);
        // One old-style undo takes the power from 64 down by 8 to 56; seven more reach 0, the
        // plain picture, and one redo goes back up to 8.
        assertEquals(56, doc.getPower());
        assertTrue(shown(R.id.redo));
        for (int i = 0; i < 7; i++)
            AppSteps.click(screen, R.id.undo);
        assertEquals(0, doc.getPower());
        assertFalse(shown(R.id.undo));
        assertArrayEquals(plain, AppSteps.pixels(doc.getCurBitmap()));
        AppSteps.click(screen, R.id.redo);
        assertEquals(8, doc.getPower());
    }

    @Test
    public void powerBarPreviewsWhileDraggedAndTheNextTouchBakesIt() throws Exception {
        open();
        use(100, 100);
        // Full shift 30 pixels right of the stroke, kept to compare after the bar's power is baked
        // in.
        int full = dx(130, 100);
        int[] warped = AppSteps.pixels(doc.getCurBitmap());
        AppSteps.click(screen, R.id.level);
        assertTrue(shown(R.id.bar_power));
        android.widget.SeekBar bar = (android.widget.SeekBar) screen.findViewById(R.id.power);
        // The bar starts at 64, the power of a fresh stroke.
        assertEquals(64, bar.getProgress());

        long t = android.os.SystemClock.uptimeMillis();
        int y = bar.getHeight() / 2;
        int left = bar.getPaddingLeft(), width = bar.getWidth() - left - bar.getPaddingRight();
        // Touches the right end of the bar's track, inside its padding, then moves to the middle,
        // which must set the power to 32.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, left + width, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, left + width / 2, y, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(32, doc.getPower());
        int[] preview = AppSteps.pixels(doc.getCurBitmap());
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, left + width / 2, y, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        int[] released = AppSteps.pixels(doc.getCurBitmap());
        // The preview at 32 must differ from the full warp and releasing the bar must change the
        // picture again, while repers keeps its values.
        assertFalse(java.util.Arrays.equals(warped, preview));
        assertFalse(java.util.Arrays.equals(preview, released));
        assertEquals(full, dx(130, 100));

        // Closing the bar and making another stroke bakes the half power into the field: power is
        // back at 64 and the earlier shift halves, e.g. -20 becomes -10.
        AppSteps.click(screen, R.id.level);
        use(250, 200);
        assertEquals(64, doc.getPower());
        assertEquals(full / 2, dx(130, 100));
    }

    @Test
    public void playAnimatesTheWarpUntilPressedAgain() throws Exception {
        open();
        use(100, 100);
        // While playing, the tools hide, the button shows the pause icon, and frames 250 ms apart
        // must differ.
        AppSteps.click(screen, R.id.play);
        assertTrue(doc.isOnPlay());
        assertFalse(shown(R.id.tools));
        assertEquals(R.drawable.pause, iconOf(R.id.play));
        int[] a = AppSteps.pixels(doc.getCurBitmap());
        Thread.sleep(250);
        int[] b = AppSteps.pixels(doc.getCurBitmap());
        assertFalse(java.util.Arrays.equals(a, b));

        AppSteps.click(screen, R.id.play);
        assertFalse(doc.isOnPlay());
        // The 150 ms wait lets a tick still running when play stopped finish before the two frames
        // are compared.
        Thread.sleep(150);
        a = AppSteps.pixels(doc.getCurBitmap());
        Thread.sleep(250);
        assertArrayEquals(a, AppSteps.pixels(doc.getCurBitmap()));
        assertTrue(shown(R.id.tools));
        assertEquals(R.drawable.play, iconOf(R.id.play));
    }

    @Test
    public void hideHidesAndShowsTheControls() throws Exception {
        open();
        use(100, 100);
        AppSteps.click(screen, R.id.hide);
        // The hide button itself stays visible, so a second click can bring the others back.
        assertFalse(shown(R.id.tools) || shown(R.id.undo) || shown(R.id.level) || shown(R.id.adsplace));
        assertTrue(shown(R.id.hide));
        AppSteps.click(screen, R.id.hide);
        assertTrue(shown(R.id.tools) && shown(R.id.undo) && shown(R.id.level) && shown(R.id.adsplace));

        // With the dark background set, the next hide click must switch to the dark play icon and
        // a background colour of 0.
        android.preference.PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("darkBckg", true).commit();
        AppSteps.click(screen, R.id.hide);
        assertEquals(R.drawable.play_dark, iconOf(R.id.play));
        View root = ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0, ((android.graphics.drawable.ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void effectBarAppliesTheHandDrawnEffectsAndBackLeavesIt() throws Exception {
        open();
        use(100, 100);
        int[] warped = AppSteps.pixels(doc.getCurBitmap());
        // Next must show the effects bar with save and send, hide the tools, and give every effect
        // button an image.
        AppSteps.click(screen, R.id.next);
        assertTrue(shown(R.id.bar_effects) && shown(R.id.save) && shown(R.id.send));
        assertFalse(shown(R.id.tools));
        for (int id : new int[] { R.id.effectNo, R.id.effect1, R.id.effect2, R.id.effect3 })
            assertTrue(((android.widget.ImageButton) screen.findViewById(id)).getDrawable() != null);

        int[][] looks = new int[3][];
        int[] ids = { R.id.effect1, R.id.effect2, R.id.effect3 };
        for (int e = 0; e < 3; e++) {
            AppSteps.click(screen, ids[e]);
            looks[e] = AppSteps.pixels(doc.getCurBitmap());
            assertFalse(java.util.Arrays.equals(warped, looks[e]));
        }
        // Effects 1 and 3 must give grey pictures and effect 2 a coloured one, and effect 3 must
        // be darker than effect 1.
        assertTrue(grey(looks[0]) && !grey(looks[1]) && grey(looks[2]));
        assertTrue(brightness(looks[2]) < brightness(looks[0]));
        AppSteps.click(screen, R.id.effectNo);
        // No effect must restore the exact warped pixels.
        assertArrayEquals(warped, AppSteps.pixels(doc.getCurBitmap()));

        AppSteps.click(screen, R.id.effect1);
        // Back with an effect picked must leave the effects bar, show the tools and bring back the
        // warped pixels.
        screen.onBackPressed();
        assertFalse(shown(R.id.bar_effects));
        assertTrue(shown(R.id.tools));
        assertArrayEquals(warped, AppSteps.pixels(doc.getCurBitmap()));
    }

    /**
     * Red, green and blue need only agree in their top five bits; e.g. 0x8A, 0x8D and 0x8F all
     * mask to 0x88.
     */
    private static boolean grey(int[] px) {
        for (int c : px)
            if (((c >> 16) & 0xF8) != ((c >> 8) & 0xF8) || ((c >> 8) & 0xF8) != (c & 0xF8))
                return false;
        return true;
    }

    /**
     * Only the green channel is summed as the brightness measure.
     */
    private static long brightness(int[] px) {
        long sum = 0;
        for (int c : px)
            sum += (c >> 8) & 0xFF;
        return sum;
    }

    @Test
    public void bannerSitsInAdsplaceAndHidesWhileThePowerBarShows() throws Exception {
        open();
        android.view.ViewGroup ads = (android.view.ViewGroup) screen.findViewById(R.id.adsplace);
        // The ad place must hold exactly one child, the Wooboo banner view.
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof com.wooboo.adlib_android.WoobooAdView);
        // a screen without the ad place still gets its banner, unplaced
        assertNotNull(AdsManager.startAdsInView(AppSteps.launcher.get()));
        // Opening the power bar must hide the ad place, and closing it must show it again.
        AppSteps.click(screen, R.id.level);
        assertFalse(shown(R.id.adsplace));
        AppSteps.click(screen, R.id.level);
        assertTrue(shown(R.id.adsplace));
    }

    /**
     * Both pointers, ids 0 and 1, sit at a and b moved down by down view pixels, and the event
     * time is t + down; e.g. down 10 gives points 10 lower at t + 10 ms.
     */
    private static android.view.MotionEvent twoFingers(long t, int action, float[] a, float[] b, float down) {
        android.view.MotionEvent.PointerProperties[] props = new android.view.MotionEvent.PointerProperties[2];
        android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new android.view.MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new android.view.MotionEvent.PointerCoords();
            coords[i].x = (i == 0 ? a : b)[0];
            coords[i].y = (i == 0 ? a : b)[1] + down;
        }
        // Pointer count 2, then meta and button state 0, x and y precision 1, and device, edge
        // flags, source and flags all 0.
        return android.view.MotionEvent.obtain(t, t + (long) down, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
