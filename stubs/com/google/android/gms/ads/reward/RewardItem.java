// Stand-in for AdMob's (play-services-ads) RewardItem; no reward is ever given.
package com.google.android.gms.ads.reward;

public interface RewardItem {}
