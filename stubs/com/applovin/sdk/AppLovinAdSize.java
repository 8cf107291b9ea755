// Stand-in for AppLovin's (applovin-sdk) AppLovinAdSize.
package com.applovin.sdk;

public class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();
}
