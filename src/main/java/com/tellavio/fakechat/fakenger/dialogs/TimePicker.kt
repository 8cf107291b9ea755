/*
 * A compound view of hour, minute and second NumberPickers plus an AM/PM toggle, keeping the time
 * as a 24-hour hour, a minute and a second. The programmatic setters store a value, refresh the
 * matching spinner and notify the OnTimeChangedListener. The spinner and toggle callbacks work the
 * other way, updating the fields from what is displayed. In 12-hour mode, which is the default,
 * the hour field is converted to and from the 1..12 display using isAm. The view starts at the
 * current device time, and only hour and minute are written to saved state.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.NumberPicker
import com.tellavio.fakechat.fakenger.R
import java.text.DateFormatSymbols
import java.util.Calendar

class TimePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    private val hourPicker: NumberPicker
    private val minutePicker: NumberPicker
    private val secondPicker: NumberPicker
    private val amPmButton: Button

    private var onTimeChangedListener: OnTimeChangedListener? = null

    private var hour: Int = 0
    private var minute: Int = 0
    private var second: Int = 0
    /**
     * Tracks which half of the day is shown; the hour spinner listener adds 12 when it is false.
     */
    private var isAm: Boolean = false
    private val amString: String
    private val pmString: String

    /**
     * false means 12-hour and true means 24-hour. null gets the 12-hour range from updateHourRange
     * but none of the 12-hour conversion in updateHourDisplay or the spinner listener.
     */
    private var is24HourView: Boolean? = false

    /**
     * Gets the baseline.
     *
     * @return The baseline.
     */
    override fun getBaseline(): Int {
        // Aligns this view with its neighbors on the hour spinner's text baseline.
        return hourPicker.baseline
    }

    /**
     * Gets the currently set hour.
     *
     * @return The current hour.
     */
    /**
     * Sets the currently set hour.
     *
     * @param hour The current hour.
     */
    var currentHour: Int?
        get() = hour
        set(hour) {
            // A null hour is stored as 0, which is midnight.
            this.hour = hour ?: 0
            updateHourDisplay()
        }

    /**
     * Gets the currently set minute.
     *
     * @return The current minute.
     */
    /**
     * Sets the currently set minute.
     *
     * @param minute The current minute.
     */
    var currentMinute: Int?
        get() = minute
        set(minute) {
            this.minute = minute ?: 0
            updateMinuteDisplay()
        }

    /**
     * Gets the currently set second.
     *
     * @return The current second.
     */
    val currentSeconds: Int?
        get() = second

    /**
     * Sets the currently set second.
     *
     * @param second The current second.
     */
    fun setCurrentSecond(second: Int) {
        // There is no range check here; the second spinner covers 0..59.
        this.second = second
        updateSecondDisplay()
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // Only a SavedState carries hour and minute; the plain base state that this view saves
        // goes to the base class alone. Both go through the setters, so the spinners and listener
        // update as well.
        val ss = state as? SavedState ?: return super.onRestoreInstanceState(state)
        super.onRestoreInstanceState(ss.superState)
        currentHour = ss.hour
        currentMinute = ss.minute
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The children are disabled along with the frame, so none of the spinners or the toggle
        // still takes input.
        minutePicker.isEnabled = enabled
        hourPicker.isEnabled = enabled
        secondPicker.isEnabled = enabled
        amPmButton.isEnabled = enabled
    }

    /**
     * Returns whether this is 24 hour view or AM/PM.
     *
     * @return True if 24 hour view, false otherwise.
     */
    fun is24HourView(): Boolean {
        return is24HourView ?: false
    }

    /**
     * Sets whether this is 24 hour view, or AM/PM.
     *
     * @param is24HourView True to set 24 hour view, false otherwise.
     */
    fun setIs24HourView(is24HourView: Boolean?) {
        // Range and display are refreshed only on a real change, which avoids an extra listener
        // call.
        if (this.is24HourView != is24HourView) {
            this.is24HourView = is24HourView
            updateHourRange()
            updateHourDisplay()
        }
    }

    fun setOnTimeChangedListener(onTimeChangedListener: OnTimeChangedListener) {
        this.onTimeChangedListener = onTimeChangedListener
    }

    private fun updateHourDisplay() {
        // In 12-hour mode, hour 15 displays 3 with PM, hour 0 displays 12 with AM, and hour 12
        // displays 12 with PM.
        var currentHour = hour
        if (is24HourView == false) {
            // convert [0,23] ordinal to wall clock display
            if (currentHour > 12) currentHour -= 12
            else if (currentHour == 0) currentHour = 12
        }
        hourPicker.value = currentHour
        isAm = hour < 12
        amPmButton.text = if (isAm) amString else pmString
        dispatchTimeChanged()
    }

    private fun updateMinuteDisplay() {
        minutePicker.value = minute
        dispatchTimeChanged()
    }

    private fun updateSecondDisplay() {
        secondPicker.value = second
        dispatchTimeChanged()
    }

    /**
     * Reports the stored 24-hour values, not the value the hour spinner shows.
     */
    private fun dispatchTimeChanged() = onTimeChangedListener?.onTimeChanged(
        this@TimePicker, currentHour ?: 0, currentMinute ?: 0, currentSeconds ?: 0
    )

    interface OnTimeChangedListener {
        fun onTimeChanged(view: TimePicker, hour: Int, minute: Int, second: Int)
    }

    /**
     * Carries hour and minute across a state save. The parcel holds the base state first, then
     * hour, then minute, and reading must follow that order.
     */
    private class SavedState protected constructor() : View.BaseSavedState(null as Parcel?) {
        /**
         * @return The hour.
         */
        var hour: Int = 0
            private set

        /**
         * @return The minute.
         */
        var minute: Int = 0
            private set

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeInt(hour)
            dest.writeInt(minute)
        }
    }

    init {
        val mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layoutResourceId: Int = R.layout.time_picker_w8
        mInflater.inflate(layoutResourceId, this, true)
        hourPicker = findViewById<View>(R.id.hour) as NumberPicker
        // In 12-hour mode with PM shown, picking 12 gives 0 and then 12, and picking 3 gives 15.
        // With AM shown, picking 12 gives 0.
        hourPicker.setOnValueChangedListener { spinner: NumberPicker?, oldVal: Int, newVal: Int ->
            hour = newVal
            if (is24HourView == false) {
                if (hour == 12) hour = 0
                if (!isAm) hour += 12
            }
            dispatchTimeChanged()
        }
        minutePicker = findViewById<View>(R.id.minute) as NumberPicker
        minutePicker.minValue = 0
        minutePicker.maxValue = 59
        minutePicker.setFormatter(TWO_DIGIT_FORMATTER)
        minutePicker.setOnValueChangedListener { spinner: NumberPicker?, oldVal: Int, newVal: Int ->
            minute = newVal
            dispatchTimeChanged()
        }
        secondPicker = findViewById<View>(R.id.seconds) as NumberPicker
        secondPicker.minValue = 0
        secondPicker.maxValue = 59
        secondPicker.setFormatter(TWO_DIGIT_FORMATTER)
        secondPicker.setOnValueChangedListener { spinner: NumberPicker?, oldVal: Int, newVal: Int ->
            second = newVal
            dispatchTimeChanged()
        }

        // amPm button
        amPmButton = findViewById<View>(R.id.amPm) as Button

        // Runs before the first hour is written, so the spinner already has its 1..12 or 0..23
        // range.
        updateHourRange()

        // Get current time
        val cal = Calendar.getInstance()
        // Installed before the initial setters so their dispatch calls reach a listener that
        // ignores them; a caller's own listener is set later.
        setOnTimeChangedListener(noOpListener)

        currentHour = cal.get(Calendar.HOUR_OF_DAY)
        currentMinute = cal.get(Calendar.MINUTE)
        setCurrentSecond(cal.get(Calendar.SECOND))
        isAm = hour < 12

        // Set up value for am/pm button.
        val dfs = DateFormatSymbols()
        val amPmStrings = dfs.amPmStrings

        // The default locale's markers, AM first and then PM.
        amString = amPmStrings[0]
        pmString = amPmStrings[1]

        // The label is set here because the marker strings only exist from this point.
        amPmButton.text = if (isAm) amString else pmString
        amPmButton.setOnClickListener { v: View? ->
            requestFocus()
            // Flips only the half of the day and leaves the spinner value as it is: 9 becomes 21
            // when switching to PM, and 21 becomes 9 when switching back.
            if (isAm) {
                if (hour < 12) hour += 12
            } else {
                if (hour >= 12) hour -= 12
            }

            isAm = !isAm
            amPmButton.text = if (isAm) amString else pmString
            dispatchTimeChanged()
        }

        // If the frame starts out disabled, this call passes that state to the child spinners and
        // the toggle through setEnabled.
        if (!isEnabled) isEnabled = false
    }

    private fun updateHourRange() {
        // 24-hour mode shows 00..23 padded and hides the toggle; 12-hour mode shows 1..12 unpadded
        // with the toggle visible.
        if (is24HourView == true) {
            hourPicker.minValue = 0
            hourPicker.maxValue = 23
            hourPicker.setFormatter(TWO_DIGIT_FORMATTER)
            amPmButton.visibility = View.GONE
        } else {
            hourPicker.minValue = 1
            hourPicker.maxValue = 12
            hourPicker.setFormatter(null)
            amPmButton.visibility = View.VISIBLE
        }
    }

    companion object {
        private val noOpListener: OnTimeChangedListener = object : OnTimeChangedListener {
            override fun onTimeChanged(view: TimePicker, hour: Int, minute: Int, second: Int) {
            }
        }

        private val TWO_DIGIT_FORMATTER: NumberPicker.Formatter =
            NumberPicker.Formatter { value: Int ->
                String.format(
                    "%02d",
                    value
                )
            }
    }
}
