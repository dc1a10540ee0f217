/*
 * Robolectric tests drive FbLoad through its friend list, album list and photo grid, against graph
 * data written as JSON files into a temporary folder and read either as file URIs or over a small
 * HTTP server on this machine. Each test starts with openFacebook, which writes the files, sets
 * the facebook.graph system property to their base, starts the app and builds FbLoad from the
 * intent the start screen sent; clearGraph removes the property after each test. Loading runs off
 * the main thread, so the tests poll with await, which sleeps and drains the main looper until a
 * condition holds. The tests cover a picked photo reaching the editor, failures ending in the
 * fb_error dialog with a cancelled result, an empty friend, a reopened album and stepping back out
 * level by level.
 */
package com.calroren.deformerplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FbLoadTest {

    /**
     * JUnit gives each test a new root folder and deletes it afterwards, so graph files and images
     * never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StartActivity start;
    private FbLoad fb;
    private Intent request;

    /**
     * Tests also call this after openFacebook to replace a response, before the level that reads
     * it is opened.
     */
    private void write(String path, String text) throws IOException {
        File f = new File(folder.getRoot(), path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Graph data for the stand-in: one friend, the user's one album of one photo. */
    private void openFacebook(String photoSource) throws IOException {
        openFacebook(photoSource, null);
    }

    /** graph: the Graph base that the stand-in reads, null for the files as a folder. */
    private void openFacebook(String photoSource, String graph) throws IOException {
        // The thumbnail is 60x40 and the photo 400x300, and the test later checks that width 400
        // on the editor's image. The picture and icon of the one photo are the thumbnail, and only
        // its source comes from photoSource, so a name with no file behind it, such as
        // missing.jpg, makes only the full download fail.
        File thumb = AppSteps.writeJpeg(AppSteps.stripes(60, 40), folder.newFile("thumb.jpg"));
        AppSteps.writeJpeg(AppSteps.stripes(400, 300), folder.newFile("photo.jpg"));
        // Friend 42 is Ann. Both me/albums and 42/albums list album 7, so either path leads to the
        // same 7/photos.
        write("graph/me/friends", "{\"data\":[{\"id\":\"42\",\"name\":\"Ann\"}]}");
        write("graph/me/albums", "{\"data\":[{\"id\":\"7\",\"name\":\"Holidays\",\"description\":\"sea\"}]}");
        write("graph/42/albums", "{\"data\":[{\"id\":\"7\",\"name\":\"Ann's\"}]}");
        write("graph/7/photos", "{\"data\":[{\"picture\":\"" + thumb.toURI() + "\",\"source\":\""
                + new File(folder.getRoot(), photoSource).toURI() + "\",\"icon\":\"" + thumb.toURI() + "\"}]}");
        // The property is set before the app starts, and it falls back to the file URI of the
        // graph folder when no base is given.
        System.setProperty("facebook.graph", graph != null ? graph : new File(folder.getRoot(), "graph").toURI().toString());

        start = AppSteps.startApp();
        // Clicking the facebook button makes the start screen start an intent. FbLoad is built
        // from that same intent, so its result can later be handed back against request.
        start.findViewById(R.id.facebook).performClick();
        request = AppSteps.nextStarted(start);
        fb = Robolectric.buildActivity(FbLoad.class, request).setup().get();
    }

    @After
    public void clearGraph() {
        // System properties live for the whole JVM, so the base must not outlive the test whose
        // folder it points into.
        System.clearProperty("facebook.graph");
    }

    /**
     * Tries 500 rounds of 10 ms, about 5 seconds, draining the main looper each round so results
     * posted by background loaders get applied; the final assert fails the test if the condition
     * never came true.
     */
    private static void await(Check check) throws InterruptedException {
        for (int i = 0; i < 500 && !check.done(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(check.done());
    }

    interface Check {
        boolean done();
    }

    private static void pick(ListView list, int position) {
        // A null view with id equal to the position still reaches the list's item click listener,
        // as a tap would.
        list.performItemClick(null, position, position);
    }

    @Test
    public void pickedPhotoOpensInTheEditor() throws Exception {
        openFacebook("photo.jpg");
        final ListView list = (ListView) fb.findViewById(R.id.albums);
        // Row 0 is the user's own photos, labelled my_photos, and row 1 is the one friend.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(fb.getString(R.string.my_photos), list.getAdapter().getItem(0).toString());
        assertEquals("Ann", list.getAdapter().getItem(1).toString());

        // Position 0 is the user's own entry, whose albums list Holidays.
        final GridView photos = openAlbum(0, "Holidays");
        // A non-null localPath means the thumbnail was downloaded to a file, and every such file
        // must decode as an image.
        await(() -> ((FbLoad.PhotoItem) photos.getAdapter().getItem(0)).localPath != null);
        for (int i = 0; i < photos.getAdapter().getCount(); i++)
            assertNotNull(BitmapFactory.decodeFile(((FbLoad.PhotoItem) photos.getAdapter().getItem(i)).localPath));
        assertFalse(list.isShown());
        assertTrue(photos.isShown());

        // Tapping a photo downloads its full source and then finishes FbLoad with RESULT_OK.
        photos.performItemClick(null, 0, 0);
        await(() -> fb.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
        Intent result = shadowOf(fb).getResultIntent();
        // The result is handed to the start screen by hand through its shadow, which then starts
        // DeformScreen with the image loaded into deformerDoc.
        shadowOf(start).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals(DeformScreen.class.getName(), AppSteps.nextStarted(start).getComponent().getClassName());
        assertEquals(result.getStringExtra(FbLoad.KEY_FILE_NAME), StartActivity.deformerDoc.initialFileName);
        // 400 is the width of photo.jpg, so the full source was loaded, not the 60-wide thumbnail.
        assertEquals(400, StartActivity.deformerDoc.initialImage.getWidth());
    }

    /** Walks from the friends to the photo grid of the friend's first album. */
    private GridView openAlbum(int friend, final String album) throws InterruptedException {
        final ListView list = (ListView) fb.findViewById(R.id.albums);
        final GridView photos = (GridView) fb.findViewById(R.id.photos);
        await(() -> list.getAdapter() != null);
        pick(list, friend);
        // The first row turning into the album name shows that the list switched from friends to
        // albums.
        await(() -> album.equals(list.getAdapter().getItem(0).toString()));
        pick(list, 0);
        await(() -> photos.getAdapter() != null);
        return photos;
    }

    /**
     * Passes as long as the dialog message starts with fb_error, whatever detail follows it. The
     * positive button must finish FbLoad as cancelled.
     */
    private void pickFailsWithFbError() throws Exception {
        openAlbum(0, "Holidays").performItemClick(null, 0, 0);
        await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(fb.getString(R.string.fb_error)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains anything the button click posted before finishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(fb.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
    }

    @Test
    public void failedDownloadShowsFbError() throws Exception {
        openFacebook("missing.jpg");
        pickFailsWithFbError();
    }

    @Test
    public void unwritableTempShowsFbError() throws Exception {
        // Points the temp path into a regular file, so writing the downloaded photo there fails.
        openFacebook("photo.jpg");
        // a file where the temp folder belongs
        StartActivity.tempManager.tmpPath = folder.newFile("Temp").getPath() + "/";
        pickFailsWithFbError();
    }

    @Test
    public void friendWithoutAlbumsSaysSoAndBackListsTheFriends() throws Exception {
        openFacebook("photo.jpg");
        // Written after FbLoad opened but before Ann is picked, so the empty list is what her
        // albums return.
        write("graph/42/albums", "{\"data\":[]}");
        final ListView list = (ListView) fb.findViewById(R.id.albums);
        await(() -> list.getAdapter() != null);
        pick(list, 1);
        // An empty album list shows a single no_album row, and the list is disabled so that row
        // can't be tapped.
        await(() -> fb.getString(R.string.no_album).equals(list.getAdapter().getItem(0).toString()));
        assertFalse(list.isEnabled());
        // Back goes to the friends again and enables the list again.
        fb.onBackPressed();
        assertEquals("Ann", list.getAdapter().getItem(1).toString());
        assertTrue(list.isEnabled());
    }

    /** Serves the test folder over HTTP on this machine, several requests at once. */
    private com.sun.net.httpserver.HttpServer serveFolder() throws IOException {
        // Port 0 lets the system choose a free port, which the tests read back from getAddress.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File f = new File(folder.getRoot(), exchange.getRequestURI().getPath());
            // A missing path gets 404. A length of -1 tells HttpServer there is no body, which
            // also happens for an existing empty file.
            byte[] body = f.isFile() ? java.nio.file.Files.readAllBytes(f.toPath()) : new byte[0];
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Each request gets a pooled thread, so a slow handler doesn't hold up the graph requests
        // that arrive next to it.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    @Test
    public void reopenedAlbumWaitsForTheThumbnailsStillLoading() throws Exception {
        com.sun.net.httpserver.HttpServer server = serveFolder();
        // loading counts slow thumbnail requests in flight, and mostAtOnce keeps the highest count
        // it ever reached.
        final java.util.concurrent.atomic.AtomicInteger loading = new java.util.concurrent.atomic.AtomicInteger();
        final java.util.concurrent.atomic.AtomicInteger mostAtOnce = new java.util.concurrent.atomic.AtomicInteger();
        // thumbnails that take a while, each under its own address
        server.createContext("/slow/", exchange -> {
            mostAtOnce.accumulateAndGet(loading.incrementAndGet(), Math::max);
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
            }
            byte[] body = java.nio.file.Files.readAllBytes(new File(folder.getRoot(), "thumb.jpg").toPath());
            // The count drops before the response is sent, so the client never sees a finished
            // thumbnail that is still counted.
            loading.decrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            openFacebook("photo.jpg", base + "graph/");
            // Three photos whose pictures are slow/1 to slow/3. This replaces the file version of
            // 7/photos that openFacebook wrote.
            StringBuilder json = new StringBuilder("{\"data\":[");
            for (int i = 1; i <= 3; i++)
                json.append(i > 1 ? "," : "").append("{\"picture\":\"" + base + "slow/" + i
                        + "\",\"source\":\"" + base + "photo.jpg\",\"icon\":\"" + base + "thumb.jpg\"}");
            write("graph/7/photos", json + "]}");
            final ListView list = (ListView) fb.findViewById(R.id.albums);
            final GridView photos = openAlbum(0, "Holidays");
            // Exactly one slow request in flight means the thumbnails load one after another.
            await(() -> loading.get() == 1);

            // Leaves the grid while a thumbnail is still loading, and keeps its adapter so a new
            // one can be told apart.
            fb.onBackPressed();
            final Object first = photos.getAdapter();
            pick(list, 0);
            await(() -> photos.getAdapter() != first
                    && ((FbLoad.PhotoItem) photos.getAdapter().getItem(2)).localPath != null);
            // A peak of 1 means the reopened album didn't start a second download next to the one
            // still running.
            assertEquals(1, mostAtOnce.get());
        } finally {
            // Stopping in finally frees the port and threads even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void backStepsFromPhotosToAlbumsToFriendsThenOutWithTheGraphOnALocalServer() throws Exception {
        // the same Graph files, served over HTTP on this machine
        com.sun.net.httpserver.HttpServer server = serveFolder();
        try {
            backSteps("http://127.0.0.1:" + server.getAddress().getPort() + "/graph/");
        } finally {
            server.stop(0);
        }
    }

    private void backSteps(String graph) throws Exception {
        openFacebook("photo.jpg", graph);
        final ListView list = (ListView) fb.findViewById(R.id.albums);
        // Friend position 1 is Ann, and her album is Ann's.
        openAlbum(1, "Ann's");

        // Back goes from photos to albums, then from albums to friends without finishing, and a
        // third back finishes FbLoad as cancelled.
        fb.onBackPressed();
        assertTrue(list.isShown());
        assertEquals("Ann's", list.getAdapter().getItem(0).toString());
        fb.onBackPressed();
        assertEquals("Ann", list.getAdapter().getItem(1).toString());
        assertFalse(fb.isFinishing());
        fb.onBackPressed();
        assertTrue(fb.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
    }
}
