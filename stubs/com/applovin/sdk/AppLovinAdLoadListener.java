// Stand-in for AppLovin's (applovin-sdk) AppLovinAdLoadListener.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
