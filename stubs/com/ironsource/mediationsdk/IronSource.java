// Stand-in for IronSource's (mediationsdk) IronSource: no SDK runs; an interstitial load reports failure
// to the listener, and nothing is ever shown.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {
    public enum AD_UNIT { INTERSTITIAL, BANNER }

    private static InterstitialListener interstitialListener;

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {}

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setConsent(boolean consent) {}

    public static void loadInterstitial() {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(0, "no ad (stand-in)"));
        }
    }

    public static void showInterstitial() {}

    public static void onResume(Activity activity) {}

    public static void onPause(Activity activity) {}
}
