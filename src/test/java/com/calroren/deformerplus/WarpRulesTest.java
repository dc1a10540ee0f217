/*
 * Robolectric tests that pin down how the app's warping routines behave, checked on tiny bitmaps
 * whose pixel colours reveal where each pixel was taken from. The DeformerDoc warps read a
 * displacement field (repers) of interleaved dx,dy ints per pixel. At power p a pixel samples the
 * source at an offset of reper * p / 4096 pixels, so +64 at power 64 is one pixel. Further tests
 * cover the hand-drawn effects, the seeded random field, the Move and smile strokes, the GIF
 * encoder's failure path and temp file naming.
 */
package com.calroren.deformerplus;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static com.zenvetec.deformer.DeformerDoc.calcImgFullSize;
import static com.zenvetec.deformer.DeformerDoc.calcImgRectInterpolate;
import static com.zenvetec.deformer.DeformerDoc.calcImgRectNoInterpolate;
import static com.zenvetec.deformer.DeformerDoc.effectHandDraw;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WarpRulesTest {

    /** Columns of grey 0, 40, 80 … so that a pixel's column can be read off its colour. */
    private static Bitmap columns(int w, int h) {
        // Column x gets grey x * 40, so a width of 6 reaches 200 at column 5. An immutable copy is
        // returned.
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bm.setPixel(x, y, Color.rgb(x * 40, x * 40, x * 40));
        return bm.copy(Bitmap.Config.ARGB_8888, false);
    }

    private static int[] field(int w, int h, int dx, int dy) {
        // Every pixel gets the same (dx, dy), stored as two consecutive ints, so the array is w *
        // h * 2 long.
        int[] repers = new int[w * h * 2];
        for (int i = 0; i < w * h; i++) {
            repers[i * 2] = dx;
            repers[i * 2 + 1] = dy;
        }
        return repers;
    }

    private static int grey(Bitmap bm, int x, int y) {
        return Color.red(bm.getPixel(x, y));
    }

    @Test
    public void eachPixelShowsTheSourceDisplacedByRepersScaledByPower() {
        Bitmap src = columns(6, 3);
        Bitmap dst = src.copy(Bitmap.Config.ARGB_8888, false);
        // The warp must write into dst even though dst is not mutable.
        assertFalse(dst.isMutable());
        // +64 is one pixel to the right: the picture moves left
        assertEquals(0, calcImgRectInterpolate(src, dst, 0, 0, 6, 3, field(6, 3, 64, 0), 64));
        // A result of 0 means success. Pixel 1 samples column 2, grey 80.
        assertEquals(80, grey(dst, 1, 1));
        // twice the shift at half the power is the same shift
        calcImgRectInterpolate(src, dst, 0, 0, 6, 3, field(6, 3, -128, 0), 32);
        // -128 at power 32 is -1 pixel, so pixel 2 shows column 1, grey 40.
        assertEquals(40, grey(dst, 2, 1));
        // power 0 is the plain picture
        calcImgRectInterpolate(src, dst, 0, 0, 6, 3, field(6, 3, 500, 0), 0);
        assertArrayEquals(AppSteps.pixels(src), AppSteps.pixels(dst));
    }

    @Test
    public void bilinearBlendsNeighboursWhereNearestPicksOne() {
        Bitmap src = columns(6, 3);
        Bitmap dst = src.copy(Bitmap.Config.ARGB_8888, true);
        calcImgRectInterpolate(src, dst, 0, 0, 6, 3, field(6, 3, 16, 0), 64);
        // 16 at power 64 is a quarter pixel: bilinear sampling at column 2.25 gives 80 + 0.25 * 40
        // = 90, while nearest sampling rounds to column 2, grey 80.
        assertEquals(90, grey(dst, 2, 1));
        calcImgRectNoInterpolate(src, dst, 0, 0, 6, 3, field(6, 3, 16, 0), 64);
        assertEquals(80, grey(dst, 2, 1));
        calcImgRectNoInterpolate(src, dst, 0, 0, 6, 3, field(6, 3, 40, 0), 64);
        // 40 is 0.625 of a pixel, so nearest sampling rounds 2.625 to column 3, grey 120.
        assertEquals(120, grey(dst, 2, 1));
    }

    @Test
    public void theRectIsClippedAndSourcesOutsideTakeTheBorder() {
        Bitmap src = columns(6, 3);
        Bitmap dst = Bitmap.createBitmap(6, 3, Bitmap.Config.RGB_565);
        dst.eraseColor(Color.BLUE);
        // The four ints act as left, top, right and bottom. They are clipped to 4..5 across and
        // rows 0..1, so pixels at (3, 0) and (4, 2) keep their blue.
        calcImgRectInterpolate(src, dst, 4, -5, 40, 2, field(6, 3, 64 * 5, 0), 64);
        // A 5 pixel shift reads columns 9 and 10, which clamp to column 5, grey 200. RGB_565 keeps
        // only the top five bits of red, hence the 0xF8 mask.
        assertEquals(200, grey(dst, 4, 0) & 0xF8);
        assertEquals(200, grey(dst, 5, 1) & 0xF8);
        assertEquals(Color.BLUE, dst.getPixel(3, 0));
        assertEquals(Color.BLUE, dst.getPixel(4, 2));
        calcImgRectInterpolate(src, dst, 0, 0, 6, 3, field(6, 3, -64 * 9, 0), 64);
        // A -9 pixel shift from column 5 reads column -4, which clamps to column 0.
        assertEquals(0, grey(dst, 5, 2));
    }

    @Test
    public void fullSizeWarpsTheCentredCropAtItsScale() {
        // a 2:1 original; the 4:3 editing image (8 x 6) is its centred 20 x 15 part scaled by 2.5
        Bitmap src = Bitmap.createBitmap(30, 15, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 30; x++)
            for (int y = 0; y < 15; y++)
                src.setPixel(x, y, Color.rgb(x * 8, x * 8, x * 8));
        Bitmap dst = src.copy(Bitmap.Config.ARGB_8888, false);
        int[] prog = new int[1];
        // four editing pixels to the right at half power: two editing pixels, five of the original
        assertEquals(0, calcImgFullSize(src, dst, field(8, 6, 256, 0), 8, 6, 32, prog));
        // The progress value ends at 100.
        assertEquals(100, prog[0]);
        assertEquals((12 + 5) * 8, grey(dst, 12, 7));
        // Columns 3 and 27 lie outside the centred crop (columns 5 to 24), so they are copied
        // unchanged.
        assertEquals(src.getPixel(3, 7), dst.getPixel(3, 7));
        assertEquals(src.getPixel(27, 7), dst.getPixel(27, 7));
        // A four-int field for an 8 x 6 image makes the call return 1 instead of 0.
        assertEquals(1, calcImgFullSize(src, dst, new int[4], 8, 6, 64, prog));
    }

    @Test
    public void handDrawnEffectsSketchEdgesOnAWhitePage() {
        Bitmap src = Bitmap.createBitmap(40, 40, Bitmap.Config.RGB_565);
        // The picture is red on its left half and blue on its right half, so the only edge is at x
        // = 20.
        src.eraseColor(Color.rgb(200, 60, 60));
        new android.graphics.Canvas(src).drawRect(20, 0, 40, 40, paint(Color.rgb(40, 40, 160)));
        Bitmap[] looks = new Bitmap[3];
        for (int type = 0; type < 3; type++) {
            looks[type] = Bitmap.createBitmap(40, 40, Bitmap.Config.RGB_565);
            assertEquals(0, effectHandDraw(src, looks[type], type));
        }
        // flat areas are white in the grey looks, the edge is drawn dark
        assertEquals(Color.WHITE, looks[0].getPixel(5, 20));
        assertTrue(grey(looks[0], 21, 20) < 230);
        assertTrue(grey(looks[2], 21, 20) < grey(looks[0], 21, 20));
        // the coloured look keeps the picture's colours
        int c = looks[1].getPixel(5, 20);
        assertTrue(Color.red(c) > Color.blue(c) + 60);
        // Type 3 is outside the three looks and gives 1.
        assertEquals(1, effectHandDraw(src, looks[0], 3));
    }

    private static android.graphics.Paint paint(int color) {
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(color);
        return p;
    }

    @Test
    public void randomVortexFieldDependsOnlyOnTheSeed() {
        int[][] a = new int[3][];
        for (int run = 0; run < 3; run++) {
            RandDeform rd = new RandDeform(3, 3200, 30, 25);
            // Runs 0 and 1 use the same seed and must give identical fields. Run 2 uses seed 7 and
            // must differ.
            rd.m_iRnd = run == 2 ? 7 : 0;
            a[run] = new int[25 * 25 * 2];
            int[] pt = new int[2];
            for (int i = 0; i < 25 * 25; i++) {
                rd.GetShift(i % 25, i / 25, 25, 25, pt);
                a[run][i * 2] = pt[0];
                a[run][i * 2 + 1] = pt[1];
                // Every shift component must stay within 90 in size.
                assertTrue(Math.abs(pt[0]) <= 90 && Math.abs(pt[1]) <= 90);
            }
        }
        assertArrayEquals(a[0], a[1]);
        assertFalse(Arrays.equals(a[0], a[2]));
        // The field must not be all zeros.
        assertNotEquals(0, Arrays.stream(a[0]).map(Math::abs).sum());
    }

    private static int dy(int[] buf, int w, int x, int y) {
        return buf[(y * w + x) * 2 + 1];
    }

    @Test
    public void moveStrokeDragsThePixelsTowardsItsEndAndClipsAtTheBorders() {
        int w = 100, h = 100;
        int[] buf = new int[w * h * 2];
        Rect r = Move.process(new Point(50, 40), new Point(50, 50), 20, buf, w, h);
        // The stroke goes from (50, 40) to (50, 50), and the returned rect must cover the pixels
        // it changed.
        assertTrue(r.contains(50, 50));
        // the pixels below the start show what was above: they moved down
        assertTrue(dy(buf, w, 50, 50) < 0);
        // A point 40 pixels below the end lies outside the stroke and keeps a dy of 0.
        assertEquals(0, dy(buf, w, 50, 90));

        // Strokes near two corners must not throw, which requires the stroke to clip at the
        // borders.
        Move.process(new Point(2, 2), new Point(1, 0), 20, buf, w, h);
        Move.process(new Point(97, 98), new Point(99, 99), 20, buf, w, h);
    }

    @Test
    public void smileLiftsBothMouthCorners() {
        int w = 200, h = 200;
        int[] buf = new int[w * h * 2];
        Rect r = new SmileTool().process(40, new PointF(100, 60), buf, w, h);
        // Integer arithmetic gives mouth = 60 + 2000 / 27 = 60 + 74 = 134. The corners are checked
        // at x = 80 and x = 121, five rows higher.
        int mouth = 60 + 40 * 50 / 27;
        int left = dy(buf, w, 80, mouth - 5), right = dy(buf, w, 121, mouth - 5);
        assertTrue(left > 0 && right > 0);
        assertTrue(r.contains(80, mouth) && r.contains(121, mouth));
        // A point well above the face centre stays untouched.
        assertEquals(0, dy(buf, w, 100, 20));
    }

    @Test
    public void gifEncoderRefusesAnUnwritableFile() {
        AnimatedGifEncoder gif = new AnimatedGifEncoder();
        // The folder does not exist, so start fails. After that, addFrame and finish must also
        // report false.
        assertFalse(gif.start("/proc/no/such/dir/a.gif"));
        assertFalse(gif.addFrame(new int[4], 2, 2));
        assertFalse(gif.finish());
    }

    @Test
    public void tempNamesAreUnusedAndNullWithoutAFolder() throws Exception {
        TempManager temp = new TempManager();
        String first = temp.getFileName("Camera", "", ".jpg");
        assertTrue(first.startsWith(temp.tmpPath) && first.endsWith(".jpg"));
        assertTrue(new File(first).createNewFile());
        // Once the first name exists as a file, the next call must choose a different name.
        assertNotEquals(first, temp.getFileName("Camera", "", ".jpg"));
        temp.tmpPath = first + "/";
        // When tmpPath names a file rather than a folder, no name can be made and the result is
        // null.
        assertNull(temp.getFileName("Camera", "", ".jpg"));
    }
}
