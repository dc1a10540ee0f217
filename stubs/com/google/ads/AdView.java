// Stand-in for the Google AdMob SDK (com.google.ads): a plain empty banner of the size's height;
// no ad is ever loaded into it.
package com.google.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    public AdView(Activity activity, AdSize size, String publisherId) {
        super(activity);
        int height = (int) (size.heightDp * activity.getResources().getDisplayMetrics().density);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public void loadAd(AdRequest request) {
    }
}
