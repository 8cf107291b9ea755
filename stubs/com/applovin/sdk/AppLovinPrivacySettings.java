// Stand-in for AppLovin's (applovin-sdk) AppLovinPrivacySettings; there is no SDK to hand the flags to.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {}

    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context) {}
}
