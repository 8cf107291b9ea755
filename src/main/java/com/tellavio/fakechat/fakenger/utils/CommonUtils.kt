/*
 * Holds shared helpers for chat-message time and date text, duration text, screen and density
 * metrics, network checks, media scanning, opening links, hiding the keyboard, and turning
 * selected contacts into group members handed to AppDatabase2. The date helpers share six
 * SimpleDateFormat fields. These are built once with the default locale when the object is first
 * used, so a later locale change does not reach them. Many helpers catch their own exceptions and
 * return a fixed fallback instead of throwing. The screen-size methods forward to UiUtils, which
 * reads the same system display metrics as the properties here.
 */
package com.tellavio.fakechat.fakenger.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object CommonUtils {
    /**
     * Returns the object itself, so call sites written as CommonUtils.instance.method() reach the
     * same singleton.
     */
    val instance: CommonUtils
        get() = this

    /**
     * Each pattern is fixed per field; formatRelativeDate picks between the two long forms, and
     * formatTime picks between the two time forms.
     */
    private val fullDateFormat = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
    private val fullDateTimeFormat = SimpleDateFormat("MMMM dd, hh:mm a", Locale.getDefault())
    private val timeFormat24 = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val timeFormat12 = SimpleDateFormat("hh:mm a", Locale.getDefault())
    private val dayFormat = SimpleDateFormat("EEE", Locale.getDefault())
    private val monthFormat = SimpleDateFormat("MMM", Locale.getDefault())

    /**
     * Resources.getSystem() gives the whole display's metrics, not those of any one window or
     * configuration.
     */
    val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    val screenWidth: Int
        get() = Resources.getSystem().displayMetrics.widthPixels

    // Callers read the screen size by method call, as from UiUtils; the JVM names keep clear of the properties'.
    @JvmName("screenHeightOf")
    fun getScreenHeight(): Int = UiUtils.getScreenHeight()

    @JvmName("screenWidthOf")
    fun getScreenWidth(): Int = UiUtils.getScreenWidth()

    /**
     * If formatting throws, as a null date can make it, the trace is printed and the fixed text
     * below is returned instead of an error.
     */
    fun formatTime(date: Date?): String {
        try {
            // When is24HourTime is set the time uses the 24-hour format, otherwise the 12-hour format
            // with AM/PM.
            return if (SettingsManager.getInstance().is24HourTime()) {
                timeFormat24.format(date)
            } else {
                timeFormat12.format(date)
            }
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }

        return "10:10"
    }

    fun formatDay(date: Date?): String {
        try {
            return dayFormat.format(date)
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }

        return "Fri"
    }

    fun formatMonth(date: Date?): String {
        try {
            return monthFormat.format(date)
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }

        return "Jul"
    }

    /**
     * Splits a second count into hours, minutes and seconds, each padded to two digits; for
     * example, 3725 gives 3725 % 60 = 5 s, (3725 % 3600) / 60 = 2 min and 3725 / 3600 = 1 h, so
     * "01:02:05". Hours over 99 print with more digits.
     */
    fun formatDuration(timeInSeconds: Long?): String {
        timeInSeconds ?: return "00:00:00"
        val seconds = (timeInSeconds % 60).toInt()
        val minutes = (timeInSeconds % 3600).toInt() / 60
        val hours = (timeInSeconds / 3600).toInt()

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * Returns the localized "today" or "yesterday" text when the date falls on the current or
     * previous calendar day, and otherwise returns the month and day, with the time added when
     * isFullDateTime is set. Without a context, English words are used.
     */
    fun formatRelativeDate(context: Context?, date: Date?, isFullDateTime: Boolean): String {
        val todayText: String
        val yesterdayText: String

        if (context != null) {
            todayText = context.getString(R.string.today)
            yesterdayText = context.getString(R.string.yesterday)
        } else {
            todayText = "Today"
            yesterdayText = "Yesterday"
        }
        // A null date, and any failure below, both give the "today" text.
        date ?: return todayText
        try {
            val messageCalendar = Calendar.getInstance()
            messageCalendar.time = date
            val todayCalendar = Calendar.getInstance()
            val yesterdayCalendar = Calendar.getInstance()
            // Subtracting one day, not 24 hours of millis, lets DAY_OF_YEAR and YEAR roll back
            // correctly across January 1 (Jan 1 gives Dec 31 of the previous year).
            yesterdayCalendar.add(Calendar.DATE, -1)
            return if (messageCalendar[Calendar.YEAR] == todayCalendar[Calendar.YEAR] && messageCalendar[Calendar.DAY_OF_YEAR] == todayCalendar[Calendar.DAY_OF_YEAR]) {
                todayText
            } else if (messageCalendar[Calendar.YEAR] == yesterdayCalendar[Calendar.YEAR] && messageCalendar[Calendar.DAY_OF_YEAR] == yesterdayCalendar[Calendar.DAY_OF_YEAR]) {
                yesterdayText
            } else {
                if (isFullDateTime) {
                    fullDateTimeFormat.format(date)
                } else {
                    fullDateFormat.format(date)
                }
            }
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }

        return todayText
    }

    fun isNetworkAvailable(context: Context?): Boolean {
        if (context == null) return false
        try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Any non-null active network counts as available; exceptions give false.
            return connectivityManager.activeNetworkInfo != null
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }

        return false
    }

    /**
     * The float density is truncated, so 1.5 gives 1 and 2.75 gives 2; a null context gives 1. Use
     * UiUtils.dpToPx for exact scaling.
     */
    fun getDensity(context: Context?): Int {
        context ?: return 1
        return context.resources.displayMetrics.density.toInt()
    }

    fun scanMediaFile(context: Context, filePath: String) {
        try {
            // Scans a single path with no MIME type and no completion callback.
            MediaScannerConnection.scanFile(context, arrayOf(filePath), null, null)
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }

    }

    /**
     * Builds one red GroupMemberEntity per selected contact and, while doing so, may fill the
     * group's empty first and last names from the members' names. Then it saves the group with its
     * members. All failures are swallowed silently, so the caller is not told if nothing was
     * saved.
     */
    fun saveGroupMembers(
        context: Context,
        groupInfo: ContactEntity?,
        selectedContacts: ArrayList<ContactEntity>
    ) {
        try {
            val list = ArrayList<GroupMemberEntity>()
            var undefinedName = true

            // Trace: names "", "Ann", "Bob", "Cy" on a group with no names give firstName "Ann"
            // and lastName "Bob". The empty name is skipped, and "Cy" is ignored once
            // undefinedName is false.
            for (contact in selectedContacts) {
                val request = GroupMemberEntity()
                request.rowId = contact.rowId
                request.name = contact.name
                request.color = Color.RED
                request.contactId = contact.id
                list.add(request)

                // The first named member fills the group's first name, the next one its last name
                if (undefinedName) {
                    try {
                        request.run {
                            if (!TextUtils.isEmpty(name)) {
                                if (TextUtils.isEmpty(groupInfo?.firstName)) {
                                    groupInfo?.firstName = name
                                } else {
                                    if (TextUtils.isEmpty(groupInfo?.lastName)) {
                                        groupInfo?.lastName = name
                                    }
                                    undefinedName = false
                                }
                            }
                        }
                    } catch (ignore: Exception) {
                    }
                }
            }

            // The group info is changed in place before this call, so the save receives the
            // filled-in names; with no contacts, nothing is saved.
            if (!list.isEmpty()) {
                AppDatabase2.saveGroupMembers(context, groupInfo, list)
            }
        } catch (ignore: Exception) {
        }
    }

    /**
     * Gives seconds since midnight from the time-of-day fields only, ignoring the date; for
     * example, 14:30:15 gives 50400 + 1800 + 15 = 52215.
     */
    fun calendarToSeconds(calendar: Calendar): Long {
        return (calendar[Calendar.HOUR_OF_DAY] * 60 * 60 + calendar[Calendar.MINUTE] * 60 + calendar[Calendar.SECOND]).toLong()
    }

    /**
     * Does nothing for a null activity or empty URL; a failure to start the activity, such as no
     * app handling the URI, is caught and printed.
     */
    fun openUrl(activity: Activity?, url: String) {
        try {
            if (activity != null && !TextUtils.isEmpty(url)) {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse(url)
                activity.startActivity(browserIntent)
            }
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }

    }

    fun hideKeyboard(activity: Activity?, targetView: View?) {
        if (activity == null || targetView == null) return

        // The view's window token identifies which window's input to close; the flag value 0 adds
        // no extra conditions.
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(targetView.windowToken, 0)
    }
}
