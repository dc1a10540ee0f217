// Stand-in for the old Facebook Android SDK (com.facebook.android): an error that the Graph API
// reported. See README.md.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
