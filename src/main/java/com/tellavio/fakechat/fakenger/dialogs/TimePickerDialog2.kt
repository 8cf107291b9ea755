/*
 * An AlertDialog that wraps the project's TimePicker so a time can be chosen down to the second.
 * The init block builds the dialog: title, Set and Cancel buttons, and the inflated picker seeded
 * with the given time. It also registers this dialog as the picker's change listener, so the title
 * tracks every change. Pressing Set hands the picker's current hour, minute and second to the
 * TimeSetListener. onSaveInstanceState and onRestoreInstanceState carry those three values and the
 * 24-hour flag across recreation.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import com.tellavio.fakechat.fakenger.R

class TimePickerDialog2(
        context: Context,
        themeResId: Int,
        private val listener: TimeSetListener?,
        hourOfDay: Int,
        minute: Int,
        second: Int,
        is24HourView: Boolean
) : AlertDialog(context, themeResId), DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {
    /**
     * Assigned in init from the inflated layout and read by every later method, so it is set once
     * construction finishes.
     */
    private val timePicker: TimePicker

    companion object {
        /**
         * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both sides must
         * use the same keys.
         */
        private val HOUR_KEY = "hour"
        private val MINUTE_KEY = "minute"
        private val SECONDS_KEY = "seconds"
        private val IS_24HOUR_KEY = "is24hour"
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    
        updateTitle(hourOfDay, minute, second)
    
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.dialog_set), this)
        // With a null listener, Cancel only closes the dialog and never reaches the
        // TimeSetListener.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), null as DialogInterface.OnClickListener?)
    
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.dialog_time_picker, null)
        setView(view)
    
        timePicker = view.findViewById(R.id.timePicker)
    
        timePicker.currentHour = hourOfDay
        timePicker.currentMinute = minute
        timePicker.setCurrentSecond(second)
        timePicker.setIs24HourView(is24HourView)
        timePicker.setOnTimeChangedListener(this)
    }

    /**
     * Passes theme id 0 to the primary constructor and requires a non-null listener.
     */
    constructor(
            context: Context,
            callBack: TimeSetListener,
            hourOfDay: Int,
            minute: Int,
            second: Int,
            is24HourView: Boolean
    ) : this(context, 0, callBack, hourOfDay, minute, second, is24HourView)

    override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int, second: Int) {
        updateTitle(hourOfDay, minute, second)
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Only the Set button is registered with this listener, so which is not checked. With a
        // null listener, Set just closes the dialog. A null hour, minute or second from the picker
        // is reported as 0.
        if (listener != null) {
            timePicker.clearFocus()
            listener.onTimeSet(timePicker,
                    timePicker.currentHour ?: 0,
                    timePicker.currentMinute ?: 0,
                    timePicker.currentSeconds ?: 0)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The base restore runs first, then the saved values overwrite the picker. A missing key
        // reads as 0 or false.
        super.onRestoreInstanceState(savedInstanceState)
        val hour = savedInstanceState.getInt(HOUR_KEY)
        val minute = savedInstanceState.getInt(MINUTE_KEY)
        val second = savedInstanceState.getInt(SECONDS_KEY)
        timePicker.currentHour = hour
        timePicker.currentMinute = minute
        timePicker.setCurrentSecond(second)
        timePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24HOUR_KEY))
        timePicker.setOnTimeChangedListener(this)
        updateTitle(hour, minute, second)
    }

    override fun onSaveInstanceState(): Bundle {
        val state: Bundle = super.onSaveInstanceState()
        state.putInt(HOUR_KEY, timePicker.currentHour ?: 0)
        state.putInt(MINUTE_KEY, timePicker.currentMinute ?: 0)
        state.putInt(SECONDS_KEY, timePicker.currentSeconds ?: 0)
        state.putBoolean(IS_24HOUR_KEY, timePicker.is24HourView())
        return state
    }

    /**
     * Pads each part to at least two digits: (9, 5, 7) becomes 09:05:07, while a value above 99
     * keeps all its digits.
     */
    private fun updateTitle(hour: Int, minute: Int, second: Int) {
        val h = java.lang.String.format("%02d", hour)
        val m = java.lang.String.format("%02d", minute)
        val s = java.lang.String.format("%02d", second)
        setTitle("$h:$m:$s")
    }

    interface TimeSetListener {
        fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int, second: Int)
    }
}
