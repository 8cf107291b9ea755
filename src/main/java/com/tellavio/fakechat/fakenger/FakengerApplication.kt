/*
 * Sets up app-wide singletons once per process: preference store, ad mediation, Crashlytics crash
 * reporting through Fabric, then analytics. Finally it reapplies default settings whenever
 * SettingsManager reports a version mismatch.
 */
package com.tellavio.fakechat.fakenger

import androidx.multidex.MultiDexApplication

import com.crashlytics.android.Crashlytics
import com.tellavio.fakechat.fakenger.ads.AdMediationManager
import com.tellavio.fakechat.fakenger.ads.AnalyticsTracker
import com.tellavio.fakechat.fakenger.ads.PreferenceStore
import com.tellavio.fakechat.fakenger.ads.SettingsManager

import io.fabric.sdk.android.Fabric

class FakengerApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        // Runs first, before ads, crash reporting, analytics or settings are set up.
        PreferenceStore.getInstance().initialize(applicationContext)

        AdMediationManager.getInstance().init(applicationContext)

        // Crash reporting
        Fabric.with(this, Crashlytics())

        AnalyticsTracker.getInstance().init(applicationContext)

        // Update the default settings if needed
        if (SettingsManager.getInstance().isVersionMismatch(applicationContext)) {
            SettingsManager.getInstance().initDefaults(applicationContext)
        }
    }
}
