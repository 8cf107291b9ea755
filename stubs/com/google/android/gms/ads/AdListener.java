// Stand-in for AdMob's (play-services-ads) AdListener: the callbacks RewardedAdManager overrides, plus the load failure.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}

    public void onAdClicked() {}

    public void onAdFailedToLoad(int errorCode) {}
}
