// Stand-in for the Google AdMob SDK (com.google.ads): a request carries nothing, as no ad server
// is asked.
package com.google.ads;

public class AdRequest {
    public enum ErrorCode {
        NO_FILL
    }
}
