package com.tellavio.fakechat.fakenger.views.audio_visualizer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The recording's level as bars that run from right to left: each addAmplitude (0 to about 163,
 * as AudioRecorder feeds it) adds one bar at the right edge.
 */
class VisualizerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {

    private val amplitudes = ArrayList<Int>()

    private val barWidth = 2 * resources.displayMetrics.density

    private val paint = Paint().apply {
        color = Color.WHITE
        strokeWidth = barWidth
        isAntiAlias = true
    }

    fun addAmplitude(amplitude: Int) {
        amplitudes.add(amplitude)
        // Only the bars that fit in the width are kept.
        val fitting = (width / (barWidth * 2)).toInt().coerceAtLeast(1)
        while (amplitudes.size > fitting) amplitudes.removeAt(0)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val middle = height / 2f
        var x = width - barWidth
        for (i in amplitudes.indices.reversed()) {
            val half = (amplitudes[i].coerceIn(1, MAX_AMPLITUDE) * middle / MAX_AMPLITUDE)
            canvas.drawLine(x, middle - half, x, middle + half, paint)
            x -= barWidth * 2
        }
    }

    private companion object {
        const val MAX_AMPLITUDE = 164
    }
}
