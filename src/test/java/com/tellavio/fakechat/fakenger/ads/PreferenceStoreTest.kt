/*
 * Checks that PreferenceStore writes settings under the SETTINGS key in the general_preference
 * file and reads both the settings and the version back.
 */
package com.tellavio.fakechat.fakenger.ads

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceStoreTest {

    @Test
    fun storesSettingsAndVersionInGeneralPreferences() {
        val context = RuntimeEnvironment.getApplication()
        val store = PreferenceStore.getInstance()
        store.initialize(context)

        store.saveSettings("{\"sound\":true}")
        store.setVersion(7)

        // Mode 0 is MODE_PRIVATE. The file is read directly to show where the key is stored, not
        // only what the store returns.
        val prefs = context.getSharedPreferences("general_preference", 0)
        assertEquals("{\"sound\":true}", prefs.getString("SETTINGS", null))
        assertEquals("{\"sound\":true}", store.getSettings())
        // The version is checked only through the store, not in the raw file.
        assertEquals(7, store.getVersion())
        // NO_ADS_UNLOCKED is only read: nothing stored unlocks it.
        assertFalse(store.isNoAdsUnlocked())
    }
}
