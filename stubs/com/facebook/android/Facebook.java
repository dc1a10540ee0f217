// Stand-in for the old Facebook Android SDK (com.facebook.android): sign-in is a service that is
// not rebuilt here, so authorize() signs in at once with a fresh token valid for an hour. The
// served Facebook SDK 3.23.1 only talks to Facebook's own servers. See README.md.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;

    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        accessToken = UUID.randomUUID().toString();
        accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", Long.toString(TOKEN_LIFETIME_MS / 1000));
        listener.onComplete(values);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    void logout() {
        accessToken = null;
        accessExpires = 0;
    }
}
