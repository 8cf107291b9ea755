/*
 * Lets the user choose when an audio or video call should arrive: now, after a number of minutes,
 * or at a clock time. The chosen time is reported to a ScheduleListener. onCreate reads the stored
 * call count once from LiveData into pendingCount, and setupViews starts the clock choice ten
 * minutes ahead. A number picker updates minutesAfter and a time picker updates calendar, each
 * refreshing its label, and radio changes show only the label for the checked option. On OK,
 * computeCallTime turns the choice into callTime before onScheduled receives it with a flag for
 * the "now" option.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.TimePicker
import androidx.lifecycle.Observer
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class VideoCallScheduleDialog : BaseDialogFragment(), View.OnClickListener, RadioGroup.OnCheckedChangeListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Starts as the value given to newInstance; computeCallTime replaces it only for a timed
     * choice, so choosing "now" reports the original value.
     */
    private var callTime: Long = 0
    /**
     * Null until setupViews runs; onTimeSet, showTimePicker and updateAtLabel then work on this
     * single instance.
     */
    private var calendar: Calendar? = null
    /**
     * Default of 10 matches the 600000 ms offset in setupViews; the picker keeps it within 1 to
     * 100.
     */
    private var minutesAfter = 10
    private var entity: VideoCallLibraryEntity? = null
    private var callType: ReceiveCallEntity.CallType = ReceiveCallEntity.CallType.AUDIO
    /**
     * After the first emission this holds the count plus one, so 4 stored calls give 5; it stays 0
     * without a context or with a null emission.
     */
    var pendingCount = 0
    private var listener: ScheduleListener? = null
    /**
     * 12-hour clock with seconds and an AM/PM marker in the device locale.
     */
    private val timeFormat = SimpleDateFormat("hh:mm:ss a", Locale.getDefault())
    /**
     * Set in onResume and never cleared; onClick uses it to ignore OK for timed choices before the
     * fragment has resumed.
     */
    private var resumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Unlike setArgs in the other dialogs, this class sets the flag in onCreate, ahead of the
        // base class's onCreate.
        isFullScreen = false
        super.onCreate(savedInstanceState)
        context?.let { ctx ->
            val liveData = AppDatabase2.CallScheduler.observeCallCount(ctx)
            val observer = object : Observer<Int> {
                override fun onChanged(t: Int?) {
                    t?.let { pendingCount = it + 1 }
                    // The observer removes itself on its first callback, so only one value is ever
                    // read, even if later ones differ.
                    liveData.removeObserver(this)
                }
            }
            liveData.observe(this, observer)
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    private fun setupViews() {
        requireView().findViewById<RadioGroup>(R.id.rgCallReceive).setOnCheckedChangeListener(this)
        val view = requireView()
        view.findViewById<TextView>(R.id.tvOk).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tvCallAfter).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tvCallAt).setOnClickListener(this)

        if (callType == ReceiveCallEntity.CallType.VIDEO) {
            view.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.choose_video_call_time)
        }

        // 600000 ms is ten minutes, so at 14:00:00 the clock choice starts at 14:10:00; this reset
        // happens on every view creation.
        calendar = Calendar.getInstance().also { it.timeInMillis = System.currentTimeMillis() + 600000 }
        updateAtLabel()
        updateAfterLabel()
    }

    private fun updateAfterLabel() {
        val label = "$minutesAfter minutes"
        requireView().findViewById<TextView>(R.id.tvCallAfter).text = label
    }

    private fun updateAtLabel() {
        val label = timeFormat.format(calendar?.time)
        requireView().findViewById<TextView>(R.id.tvCallAt).text = label
    }

    private fun showMinutePicker() {
        activity?.let { act ->
            val picker = NumberPicker(act).apply {
                maxValue = 100
                minValue = 1
                value = minutesAfter
            }
            val builder = ThemedDialogBuilder(act)
            builder.setTitle(getString(R.string.duration_in_mins))
            builder.setView(picker)
            builder.setPositiveButton(getString(R.string.ok_text)) { _, _ ->
                minutesAfter = picker.value
                updateAfterLabel()
            }
            builder.setNegativeButton(getString(R.string.cancel_text), null)
            builder.create().show()
        }
    }

    private fun showTimePicker() {
        calendar?.let { cal ->
            TimePickerDialogCompat(activity, this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }
    }

    /**
     * Both labels are hidden first, so with "now" checked neither label shows.
     */
    private fun updateVisibility() {
        requireView().findViewById<TextView>(R.id.tvCallAt).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvCallAfter).visibility = View.GONE
        val rbCallAfter = requireView().findViewById<RadioButton>(R.id.rbCallAfter)
        if (rbCallAfter.isChecked) {
            requireView().findViewById<TextView>(R.id.tvCallAfter).visibility = View.VISIBLE
        } else {
            val rbCallAt = requireView().findViewById<RadioButton>(R.id.rbCallAt)
            if (rbCallAt.isChecked) {
                requireView().findViewById<TextView>(R.id.tvCallAt).visibility = View.VISIBLE
            }
        }
    }

    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        updateVisibility()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvOk -> {
                // Before onResume, OK does nothing for the two timed options, while "now" still
                // goes through.
                if (!resumed && (requireView().findViewById<RadioButton>(R.id.rbCallAt).isChecked || requireView().findViewById<RadioButton>(R.id.rbCallAfter).isChecked)) {
                    return
                }
                computeCallTime()
                // answerNow is true only when the "now" radio is checked.
                listener?.let { l ->
                    l.onScheduled(callTime, callType, requireView().findViewById<RadioButton>(R.id.rbCallNow).isChecked)
                }
                dismiss()
            }
            R.id.tvCancel -> dismiss()
            R.id.tvCallAfter -> showMinutePicker()
            R.id.tvCallAt -> showTimePicker()
        }
    }

    override fun onTimeSet(timePicker: TimePicker, hour: Int, minute: Int) {
        // Only hour and minute change; a time already past moves to the next day.
        calendar?.set(Calendar.HOUR_OF_DAY, hour)
        calendar?.set(Calendar.MINUTE, minute)
        // Seconds and the date are not reset: at 15:00, picking 09:30 moves to 09:30 tomorrow, and
        // a later pick of 16:00 stays on that shifted day.
        if ((calendar?.timeInMillis ?: 0) < System.currentTimeMillis()) calendar?.add(Calendar.DATE, 1)
        updateAtLabel()
    }

    private fun computeCallTime() {
        try {
            val timestamp = if (requireView().findViewById<RadioButton>(R.id.rbCallAfter).isChecked) {
                // The offset uses Int arithmetic; the maximum of 100 minutes gives 6000000 ms, and
                // 10 minutes gives 600000.
                System.currentTimeMillis() + (minutesAfter * 60 * 1000)
            } else if (requireView().findViewById<RadioButton>(R.id.rbCallAt).isChecked) {
                calendar?.timeInMillis ?: -1L
            } else {
                -1L
            }

            // A chosen time replaces callTime; without one it keeps the value passed in.
            when {
                timestamp < -1 -> {}
                timestamp == -1L -> {}
                else -> callTime = timestamp
            }
        } catch (e: Exception) {
            // On an exception callTime keeps its previous value, and onClick still reports it.
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_video_call_schedule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * The listener is non-null here, so onClick reports whenever OK gets past the resume check.
     */
    private fun setArgs(callTime: Long, entity: VideoCallLibraryEntity?, callType: ReceiveCallEntity.CallType, listener: ScheduleListener) {
        this.callTime = callTime
        this.entity = entity
        this.callType = callType
        this.listener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface ScheduleListener {
        fun onScheduled(callTime: Long, callType: ReceiveCallEntity.CallType, answerNow: Boolean)
    }

    companion object {
        fun newInstance(callTime: Long, videoCallEntity: VideoCallLibraryEntity?, callType: ReceiveCallEntity.CallType, alertActionListener: ScheduleListener): VideoCallScheduleDialog {
            val dialog = VideoCallScheduleDialog()
            dialog.setArgs(callTime, videoCallEntity, callType, alertActionListener)
            return dialog
        }
    }
}
