/*
 * Robolectric tests of DeformScreen's save and send menus. Before each test, openAndWarp opens the
 * editor on a 400x300 striped image, drags one point 40 pixels to the right, clicks next and
 * clears the toasts. save picks an entry of the save dialog: 0 is a photo at the editing size, 1 a
 * 19-frame GIF, 2 a full-size photo warped from the original file, and 3 a deformation file. Files
 * saved to the album folder are checked for size and content and for having been scanned through
 * MediaProviderStandIn, while send checks the share intents wrapped in a chooser.
 */
package com.calroren.deformerplus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveSendTest {

    private DeformScreen screen;
    private DeformerDoc doc;
    private File original;

    @Before
    public void openAndWarp() throws Exception {
        screen = AppSteps.openEditor(AppSteps.stripes(400, 300));
        doc = StartActivity.deformerDoc;
        // The document's initial file is the source image on disk. The full-size save reads it,
        // and one test deletes it.
        original = new File(doc.initialFileName);
        DeformScreenView view = (DeformScreenView) screen.findViewById(R.id.image_view);
        // onView turns image point 160,120 into view coordinates for the drag.
        float[] p = AppSteps.onView(view, 160, 120);
        AppSteps.drag(view, p[0], p[1], p[0] + 40, p[1], 8);
        AppSteps.click(screen, R.id.next);
        // Clearing the toasts here means awaitToast sees only the toast of the save under test.
        ShadowToast.reset();
    }

    private File album() {
        return new File(Environment.getExternalStorageDirectory(), "Deformer2/" + screen.getString(R.string.albumname));
    }

    /** Picks an entry of the save dialog. */
    private void save(int position) {
        AppSteps.click(screen, R.id.save);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // The item is clicked with its child view, as a tap on that row would be.
        list.performItemClick(list.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the toast that ends a save shows. */
    private String awaitToast() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds, draining the main looper so the save's
        // finishing toast gets posted.
        for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private File onlyFile(String ending) {
        File[] files = album().listFiles();
        assertNotNull(files);
        File found = null;
        for (File f : files)
            if (f.getName().endsWith(ending)) {
                // A second matching file fails here, so exactly one file may end with the given
                // ending.
                assertTrue(found == null);
                found = f;
            }
        assertNotNull(found);
        return found;
    }

    private void awaitScanOf(File file) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Scanning a file adds its path to MediaProviderStandIn.scanned, so this polls for the
            // canonical path for about 5 seconds.
            if (MediaProviderStandIn.scanned.contains(file.getCanonicalPath()))
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("not scanned: " + file);
    }

    @Test
    public void photoIsSavedAsJpegAtTheEditingSize() throws Exception {
        save(0);
        File photo = onlyFile(".jpg");
        String toast = awaitToast();
        assertTrue(toast, toast.contains(photo.getName()));
        Bitmap bm = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(doc.imageWidth, bm.getWidth());
        assertEquals(doc.imageHeight, bm.getHeight());
        awaitScanOf(photo);
    }

    @Test
    public void animationIsAGifOfNineteenFramesWithProgress() throws Exception {
        save(1);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        String toast = awaitToast();
        File gif = onlyFile(".gif");
        assertTrue(toast, toast.startsWith(screen.getString(R.string.gifsavedas)) && toast.contains(gif.getName()));
        assertFalse(progress.isShowing());
        // The progress dialog must have gone far before it closed.
        assertTrue(progress.getProgress() >= 90);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(gif);
        reader.setInput(in);
        // getNumImages(true) reads the whole file to count frames. The width must match the
        // editing width, not the file's.
        assertEquals(19, reader.getNumImages(true));
        assertEquals(doc.imageWidth, reader.getWidth(0));
        in.close();
        awaitScanOf(gif);
    }

    @Test
    public void fullSizePhotoWarpsTheOriginalAtItsOwnSize() throws Exception {
        save(2);
        String toast = awaitToast();
        File big = onlyFile("_big.jpg");
        assertTrue(toast, toast.contains(big.getName()));
        Bitmap bm = BitmapFactory.decodeFile(big.getPath());
        Bitmap src = BitmapFactory.decodeFile(original.getPath());
        // The full-size save keeps the original's 400x300, not the editing size.
        assertEquals(400, bm.getWidth());
        assertEquals(300, bm.getHeight());
        // warped where the drag was (image point 160,120 is 200,150 here), untouched far away
        int moved = 0;
        // Counts pixels on row 150 from x 190 to 249 that differ by more than JPEG coding would
        // explain.
        for (int x = 190; x < 250; x++)
            if (!near(bm.getPixel(x, 150), src.getPixel(x, 150)))
                moved++;
        assertTrue(moved > 5);
        assertTrue(near(src.getPixel(10, 10), bm.getPixel(10, 10)));
    }

    /** Equal but for what JPEG coding changes. */
    private static boolean near(int a, int b) {
        // Shifts 0, 8 and 16 compare blue, green and red and ignore alpha. For example, 0x30
        // against 0x3C is a difference of 12 and still counts as near, but 13 does not.
        for (int shift = 0; shift <= 16; shift += 8)
            if (Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)) > 12)
                return false;
        return true;
    }

    @Test
    public void fullSizePhotoWithoutTheOriginalSaysSo() throws Exception {
        assertTrue(original.delete());
        save(2);
        // The nofullfile toast shows at once, without waiting for any background work.
        assertEquals(screen.getString(R.string.nofullfile), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deformationReopensFromTheStartScreenWithTheSameWarp() throws Exception {
        // The warp points are cloned before saving, so they can be compared after the document
        // reloads.
        int[] repers = doc.repers.clone();
        save(3);
        File saved = new File(doc.getDeformationsPath(), "Deformation.dfm2");
        assertTrue(saved.exists());

        // Two backs finish the editor. Resuming the start screen then makes its grid list the
        // saved deformation next to two other entries.
        screen.onBackPressed();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        StartActivity start = AppSteps.launcher.pause().resume().get();
        android.widget.GridView grid = (android.widget.GridView) start.findViewById(R.id.projects);
        assertEquals(3, grid.getAdapter().getCount());
        int position = -1;
        for (int i = 0; i < 3; i++)
            if (saved.getPath().equals(grid.getAdapter().getItem(i)))
                position = i;
        // The grid items are file paths, so the saved file is found by comparing paths.
        grid.performItemClick(null, position, position);
        assertEquals(DeformScreen.class.getName(), AppSteps.nextStarted(start).getComponent().getClassName());
        // Opening the saved file must load the same warp points back into the document.
        assertArrayEquals(repers, doc.repers);
    }

    @Test
    public void deformationThatCannotBeWrittenStaysUnsaved() throws Exception {
        // a file where the projects folder belongs
        File dir = new File(doc.getDeformationsPath());
        for (File f : dir.listFiles())
            f.delete();
        // Once the folder is a regular file the save can't be written, so the document must still
        // count as modified.
        assertTrue(dir.delete() && dir.createNewFile());
        save(3);
        assertTrue(doc.isModified());
    }

    /**
     * The chooser may start only after background work, so this polls for up to about 10 seconds
     * and returns the send intent that the chooser wraps.
     */
    private Intent send(int which) throws InterruptedException {
        AppSteps.click(screen, R.id.send);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
        Intent started = null;
        for (int i = 0; i < 1000 && started == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            started = AppSteps.nextStarted(screen);
        }
        assertNotNull(started);
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        return started.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sendSharesThePhotoOrTheAnimation() throws Exception {
        Intent photo = send(0);
        assertEquals(Intent.ACTION_SEND, photo.getAction());
        assertEquals("image/jpeg", photo.getType());
        // The stream Uri's path is the path of the shared file, so the file can be opened straight
        // from it.
        File jpeg = new File(((Uri) photo.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(doc.imageWidth, BitmapFactory.decodeFile(jpeg.getPath()).getWidth());

        Intent animation = send(1);
        assertEquals("image/gif", animation.getType());
        File gif = new File(((Uri) animation.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The GIF must sit in the same folder as the shared JPEG and must not be empty.
        assertTrue(gif.getParent().equals(jpeg.getParent()) && gif.length() > 0);
    }
}
