/*
 * Checks the shared date and time formatting helpers. formatTime switches between "15:07" and
 * "03:07 PM" with the 24-hour setting. formatRelativeDate gives "Today" or "Yesterday" for recent
 * days, and for an older date the last flag chooses between a date with the year and a date
 * without the year but with the time.
 */
package com.tellavio.fakechat.fakenger.utils

import com.tellavio.fakechat.fakenger.ads.PreferenceStore
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {

    @Test
    fun timeFollowsThe24HourSetting() {
        // The preference store is given the application before the settings are changed.
        PreferenceStore.getInstance().initialize(RuntimeEnvironment.getApplication())
        val date = Calendar.getInstance().apply { set(2024, Calendar.JANUARY, 5, 15, 7) }.time

        SettingsManager.getInstance().set24HourTime(true)
        assertEquals("15:07", CommonUtils.formatTime(date))
        SettingsManager.getInstance().set24HourTime(false)
        assertEquals("03:07 PM", CommonUtils.formatTime(date))
    }

    @Test
    fun relativeDateNamesTodayAndYesterday() {
        val context = RuntimeEnvironment.getApplication()
        val day = Calendar.getInstance()
        assertEquals("Today", CommonUtils.formatRelativeDate(context, day.time, true))
        day.add(Calendar.DATE, -1)
        assertEquals("Yesterday", CommonUtils.formatRelativeDate(context, day.time, true))
        day.set(2020, Calendar.MARCH, 4, 15, 7)
        assertEquals("March 04, 2020", CommonUtils.formatRelativeDate(context, day.time, false))
        // For the same date, true drops the year and adds the time, and false gives the year
        // instead.
        assertEquals("March 04, 03:07 PM", CommonUtils.formatRelativeDate(context, day.time, true))
    }
}
