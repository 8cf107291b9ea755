// Stand-in for AppLovin's (applovin-sdk) AppLovinAd; none is ever received.
package com.applovin.sdk;

public interface AppLovinAd {}
