// Stand-in for the Google AdMob SDK (com.google.ads): banner sizes in dp.
package com.google.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
