package com.calroren.deformerplus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in, in the tests, for the media provider that every device has: the media scanner and
 * the platform's handling of camera intents ask it to scan a file and get a content Uri back.
 */
public class MediaProviderStandIn extends ContentProvider {
    static final List<String> scanned = new CopyOnWriteArrayList<String>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        scanned.add(arg);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (scanned.size() - 1)));
        return out;
    }

    /** The file behind a Uri that this provider gave. */
    static String pathOf(Uri uri) {
        return scanned.get(Integer.parseInt(uri.getLastPathSegment()));
    }

    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    public String getType(Uri uri) { return null; }
    public Uri insert(Uri uri, ContentValues values) { return null; }
    public int delete(Uri uri, String s, String[] a) { return 0; }
    public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
