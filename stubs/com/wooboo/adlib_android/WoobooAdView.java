// Stand-in for the Wooboo ad SDK (com.wooboo.adlib_android): a plain empty banner in the given
// background colour and height (dp); having no ad server, it reports that no ad came.
package com.wooboo.adlib_android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class WoobooAdView extends View {
    private AdListener listener;

    public WoobooAdView(Context context, String appId, int backgroundColor, int textColor, int heightDp) {
        super(context);
        setBackgroundColor(backgroundColor);
        int height = (int) (heightDp * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null)
            listener.onFailedToReceiveAd(this);
    }
}
