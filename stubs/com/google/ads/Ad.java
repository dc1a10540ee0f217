// Stand-in for the Google AdMob SDK (com.google.ads), which is not served: an ad is only this
// marker. See README.md.
package com.google.ads;

public interface Ad {
}
