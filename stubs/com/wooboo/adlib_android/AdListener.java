// Stand-in for the Wooboo ad SDK (com.wooboo.adlib_android), which is not served: the callbacks a
// banner reports to. See README.md.
package com.wooboo.adlib_android;

public interface AdListener {
    void onReceiveAd(Object ad);

    void onFailedToReceiveAd(Object ad);

    void onPlayFinish();
}
