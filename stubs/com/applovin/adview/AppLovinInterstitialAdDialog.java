// Stand-in for AppLovin's (applovin-sdk) AppLovinInterstitialAdDialog: shows nothing.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {
    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {}

    public void showAndRender(AppLovinAd ad) {}
}
