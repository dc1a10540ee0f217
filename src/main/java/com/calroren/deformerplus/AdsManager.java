/*
 * Shows ads and an in-app purchase prompt, driven by static flags in StartActivity and by the
 * provider id in usedBanerAds. startAdsInView builds a banner and adds it to the layout with id
 * adsplace. showWallAdd and showDialogAdd decide whether to load an interstitial, ask about the
 * in-app purchase through askInApp, or just return. With isOnBack set, many paths finish the
 * activity, either at once or later from a dialog button or an ad callback. The interstitial and
 * its progress dialog sit in static fields that those callbacks read and clear.
 */
package com.calroren.deformerplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.wooboo.adlib_android.AdListener;
import com.wooboo.adlib_android.WoobooAdView;

public class AdsManager {
	
	/**
	 * Provider ids compared against usedBanerAds; only ADMOB_ID, INNERACTIVE_ID and WOOBOO_ID are
	 * tested in this class.
	 */
	final static int ADMOB_ID = 1;
	final static int MOBCLIX_ID = 2;
	final static int INNERACTIVE_ID = 3;
	final static int SOMA_ID = 4;
	final static int ANDROIDPIT_ID = 5;
	final static int WOOBOO_ID = 6;

	/**
	 * Only ADMOB_ID and WOOBOO_ID create a banner in startAdsInView. Any other value gives no
	 * banner.
	 */
	static int usedBanerAds = WOOBOO_ID;
	
	/**
	 * Set to true only by showDialogAdd, for AdMob on back-navigation, just before it finishes the
	 * activity.
	 */
	static boolean showFullScreenAd = false;
	
	/**
	 * Returns true only when there is an active network that reports both connected and available;
	 * no active network counts as offline.
	 */
	static boolean checkInet(Activity act)
	{
		ConnectivityManager connMgr = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		
		if( (networkInfo == null)||(!networkInfo.isConnected())||(!networkInfo.isAvailable()) ) 
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Shared between showWallAdd and its listener callbacks: the callbacks dismiss progress and
	 * null it, and onReceiveAd shows an ad only if it is still the one stored here, so a newer
	 * showWallAdd call decides which ad gets shown.
	 */
	static InterstitialAd interstitialAd = null;
	static ProgressDialog progress = null;
	
	
	
	public static void startAds(Activity act)
	{
	}
	
	public static void stopAds(Activity act)
	{
		
	}
	
	/**
	 * Returns the banner view, or null when ads are off or the provider has no banner. The view is
	 * added to adsplace only if the activity has that layout, but for AdMob it is loaded and
	 * returned either way.
	 */
	public static View startAdsInView(Activity act)
	{
		if (!StartActivity.showAds) return null;
		
		if (usedBanerAds == ADMOB_ID)
		{
			AdView adView = new AdView(act, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		
			LinearLayout ll = (LinearLayout)act.findViewById(R.id.adsplace);
			if (ll != null)
				ll.addView(adView);

			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
			return adView;
		}
		else if (usedBanerAds == WOOBOO_ID)
		{
			  LinearLayout ll = (LinearLayout)act.findViewById(R.id.adsplace);
		    WoobooAdView woobooAdView = new WoobooAdView(act, "YOUR_WOOBOO_APP_ID", Color.BLACK, Color.WHITE, 40); 
		    
		    if (woobooAdView != null)
		    {
		        // The listener callbacks are empty, so load results are not acted on.
		        woobooAdView.setAdListener(new AdListener() {
		                @Override
		                public void onReceiveAd(Object arg0) {
		                    
		                }
		                @Override
		                public void onPlayFinish() {
		                    
		                }
		                @Override
		                public void onFailedToReceiveAd(Object arg0) {
		                    
		                }
		            });
		        
						if (ll != null)
							ll.addView(woobooAdView);
			}
			
		    
		    return woobooAdView;
			
		}

		return null;
	}
	public static void stopAdsInView(Activity act, View view)
	{
		
	}
	
	
	
	
	/**
	 * Shows a non-cancelable yes/no dialog about the in-app purchase. When inAppMethod is 0 or
	 * canInapp is false, it instead only finishes the activity, and only on back-navigation.
	 */
	static void askInApp(final Activity activity, final boolean isStartActivity, final boolean isOnBack)
	{
		if (
				(StartActivity.inAppMethod == 0) ||
				(!StartActivity.canInapp)
				)
		{
			if (isOnBack)
			{
				activity.finish();
			}
			return;
		}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String strMessage = activity.getString(R.string.askinapp);
			String strYes = activity.getString(R.string.yes);
			String strNo = activity.getString(R.string.no);

			builder.setMessage(strMessage)
			       .setCancelable(false)
			       .setPositiveButton(strYes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			                // Yes from StartActivity starts the purchase in place; the cast needs
			                // activity to be a StartActivity whenever isStartActivity is true.
			                // Elsewhere, on back-navigation, it sets callInAppOnStart and
			                // finishes.
			                if (isStartActivity)
			                {
			                	((StartActivity)activity).inapp();
			                }
			                else if (isOnBack)
			                {
			                	StartActivity.callInAppOnStart = true;
								activity.finish();
			                }
			           }
			       })
			       .setNegativeButton(strNo, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			                // No clears callInAppOnStart so a value set by an earlier yes does not
			                // carry over; outside back-navigation it only closes the dialog.
			                if (isOnBack)
			                {
			                	StartActivity.callInAppOnStart = false;
								activity.finish();
			                }

			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();

	}
	
	public static void showWallAdd(final Activity act, final boolean isStartActivity, final boolean isOnBack)
	{

		if (StartActivity.showAds == false)
		{
			if (isOnBack)
			{
				act.finish();
			}
			return;
		}
		
		
		// The counter is stored and committed before any check, so every call with ads on counts,
		// including calls that end up finishing at once.
		SharedPreferences prefs = act.getSharedPreferences("wallads", 0);

        long numLaunch = 0;
        SharedPreferences.Editor editor = prefs.edit();
        numLaunch = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", numLaunch);
        editor.commit();
        // With PART_MONEY 4, counts 1 to 3 return early, count 4 goes on, and count 8 goes on
        // again.
        final int PART_MONEY = 4;
        // the wall ad is only shown on every PART_MONEY-th call
        if (numLaunch%PART_MONEY!=0)
        {
  			if (isOnBack)
			{
				act.finish();
			}

        	return;
        }
        else
        if (usedBanerAds == ADMOB_ID)
        {
    		// An interstitial is loaded only for AdMob on back-navigation; AdMob outside
    		// back-navigation and every other provider go to askInApp.
    		if (isOnBack)
    		{
    			// The progress dialog stays up until a listener callback dismisses it; every
    			// callback except onPresentScreen clears it.
    			progress = ProgressDialog.show(act, "",
    		        		act.getString(R.string.loading), true);
    			
		        interstitialAd = new InterstitialAd(act, "YOUR_ADMOB_PUBLISHER_ID");
		
		        // Create ad request.
		        AdRequest adRequest = new AdRequest();
		
		        interstitialAd.setAdListener(new com.google.ads.AdListener() {
						
						// Dismissal, failure to load and leaving the app each finish the activity,
						// so back-navigation completes once the ad is closed, fails or sends the
						// user away.
						public void onDismissScreen(Ad arg0) {
							if (progress!=null) progress.dismiss();
							
							progress = null;
							
							act.finish();
							
						}
					
						public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
							if (progress!=null) progress.dismiss();
							
							progress = null;

							act.finish();
							
						}
					
						public void onLeaveApplication(Ad arg0) {
							if (progress!=null) progress.dismiss();
							
							progress = null;
							
							act.finish();
						}
					
						public void onPresentScreen(Ad arg0) {
							
						}
					
						public void onReceiveAd(Ad arg0) {
							if (progress!=null) progress.dismiss();
							
							progress = null;

							// The identity check keeps an ad from an older request from showing if
							// showWallAdd has since replaced interstitialAd.
							if (arg0 == interstitialAd) interstitialAd.show();
						}
		          
		        });

		        // Begin loading your interstitial.
		        interstitialAd.loadAd(adRequest);
    		}
    		else
    		{
        		askInApp(act, isStartActivity, isOnBack);
    		}
        }
        else
        {
        	askInApp(act,isStartActivity, isOnBack);
        }
        
        
	}
	

	/**
	 * Unlike showWallAdd, this has no launch counter. AdMob only raises showFullScreenAd and
	 * finishes on back-navigation, and providers other than AdMob and INNERACTIVE_ID go to
	 * askInApp.
	 */
	public static void showDialogAdd(final Activity act, final boolean isStartActivity, final boolean isOnBack)
	{
		if (StartActivity.showAds == false)
		{
			if (isOnBack)
			{
				act.finish();
			}
			return;
		}
		
		
		if (usedBanerAds == INNERACTIVE_ID)
		{
			// nothing is shown for this provider
		}
		else if (usedBanerAds == ADMOB_ID)
		{
			// Outside back-navigation the AdMob case does nothing.
			if (isOnBack)
			{
				showFullScreenAd = true;
				act.finish();
			}
		}
		else
		{
        	askInApp(act,isStartActivity, isOnBack);
		}
	}
	

    	static public void processBootReceiver(Context context) {
    	}

}
