/*
 * Checks that SettingsManager keeps its values in PreferenceStore. A value written through one
 * fresh() instance must be seen by the next one. A stored version of 0 must count as a mismatch,
 * which initDefaults resets and updateVersionIfChanged then clears.
 */
package com.tellavio.fakechat.fakenger.ads

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    // a new manager reads the settings back from the store, not from the cache
    private fun fresh() = SettingsManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    /**
     * PreferenceStore must be initialised with the application before any manager is built,
     * because fresh() managers read their values from it.
     */
    @Before
    fun setUp() = PreferenceStore.getInstance().initialize(context)

    @Test
    fun darkModeSettingIsStoredAndRead() {
        fresh().isDarkMode = true
        assertTrue(fresh().isDarkMode)
        fresh().isDarkMode = false
        assertFalse(fresh().isDarkMode)
    }

    @Test
    fun versionChangeResetsSettingsToDefaults() {
        val settings = fresh()
        settings.isDarkMode = true
        settings.setChatColor(7)
        PreferenceStore.getInstance().setVersion(0)
        assertTrue(settings.isVersionMismatch(context))
        settings.initDefaults(context)
        assertFalse(fresh().isDarkMode)
        // The colour 7 set above does not survive initDefaults; a fresh manager reads back the
        // default 0xff0084ff instead.
        assertEquals(0xff0084ff.toInt(), fresh().getChatColor())
        assertTrue(settings.updateVersionIfChanged(context))
        assertFalse(settings.isVersionMismatch(context))
    }
}
