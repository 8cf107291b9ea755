/*
 * Maps a playback time in milliseconds onto a fixed scale of STEPS positions and back. Setting
 * maxTimeInMS or currentTimeInMS moves the thumb through showTime. A drag by the user turns the
 * position back into milliseconds and passes it to the listener. The bar registers itself as its
 * own change listener, so calling setOnSeekBarChangeListener on it again would replace that and
 * stop the reports.
 */
package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * A seek bar over a playback time: the player sets maxTimeInMS and currentTimeInMS, and a drag by
 * the user is reported in milliseconds to the SeekBarUpdateListener.
 */
class AudioSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.seekBarStyle) :
    AppCompatSeekBar(context, attrs, defStyle), SeekBar.OnSeekBarChangeListener {

    interface SeekBarUpdateListener {
        fun onSeekStarted()
        fun onSeekProgress(position: Long, duration: Long)
        fun onSeekStopped()
    }

    var seekBarUpdateListener: SeekBarUpdateListener? = null

    var maxTimeInMS = 0L
        set(value) {
            field = value
            showTime()
        }

    var currentTimeInMS = 0L
        set(value) {
            field = value
            showTime()
        }

    init {
        // The bar's own scale is fixed at STEPS whatever the track length; showTime and
        // onProgressChanged convert between steps and milliseconds.
        max = STEPS
        setOnSeekBarChangeListener(this)
    }

    private fun showTime() {
        // The time is clamped first so progress stays within 0..STEPS, and a zero or negative
        // length shows 0 rather than dividing by zero. Example: 30000 of 120000 ms gives 30000 *
        // 1000 / 120000 = 250.
        progress = if (maxTimeInMS <= 0) 0 else (currentTimeInMS.coerceIn(0, maxTimeInMS) * STEPS / maxTimeInMS).toInt()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Changes made in code, including the one showTime makes, stop here, so setting
        // currentTimeInMS never echoes back to the listener.
        if (!fromUser) return
        // Long arithmetic: step 250 of a 120000 ms track gives 250 * 120000 / 1000 = 30000 ms.
        // Assigning through the setter also runs showTime, which recomputes progress from that
        // time.
        currentTimeInMS = progress * maxTimeInMS / STEPS
        seekBarUpdateListener?.onSeekProgress(currentTimeInMS, maxTimeInMS)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        seekBarUpdateListener?.onSeekStarted()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        seekBarUpdateListener?.onSeekStopped()
    }

    private companion object {
        const val STEPS = 1000
    }
}
