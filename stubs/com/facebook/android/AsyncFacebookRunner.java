// Stand-in for the old Facebook Android SDK (com.facebook.android): Graph API requests read
// <base><graphPath> on a worker thread, where <base> is the Java system property facebook.graph
// (a file: folder or a server on this machine, e.g. http://127.0.0.1:8080/), and hand the text or
// the matching exception to the listener. Unset, every request reports an IOException.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncFacebookRunner {
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    public static final String GRAPH_PROPERTY = "facebook.graph";

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(String graphPath, Bundle parameters, RequestListener listener) {
        request(graphPath, parameters, "GET", listener, null);
    }

    /**
     * parameters and httpMethod are ignored here, while the SDK sends both with the Graph request.
     */
    public void request(final String graphPath, Bundle parameters, String httpMethod,
                        final RequestListener listener, final Object state) {
        new Thread() {
            public void run() {
                try {
                    String base = System.getProperty(GRAPH_PROPERTY);
                    if (base == null)
                        throw new IOException(GRAPH_PROPERTY + " is not set");
                    String response = read(new URL(base + (graphPath == null ? "" : graphPath)));
                    listener.onComplete(response, state);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, state);
                } catch (IOException e) {
                    listener.onIOException(e, state);
                }
            }
        }.start();
    }

    public void logout(Context context, final RequestListener listener) {
        facebook.logout();
        new Thread() {
            public void run() {
                listener.onComplete("true", null);
            }
        }.start();
    }

    private static String read(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
