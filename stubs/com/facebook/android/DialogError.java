// Stand-in for the old Facebook Android SDK (com.facebook.android): a failure of the sign-in
// dialog.
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
