/*
 * A segmented progress bar in which each of total segments lasts SEGMENT_DURATION_MS. startTicker
 * runs a Handler loop that invalidates every WAIT_MS. Each onDraw advances currentTimeInMS by one
 * tick, paints the finished, partial and pending segments, reports any change of segment to
 * progressListener, and stops the loop at the end. Set total first: it fixes maxTimeInMS, and
 * onDraw draws nothing while that is 0.
 */
package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import com.tellavio.fakechat.fakenger.R

class StatusProgressView : View {

    /**
     * progress is the 1-based segment the fill has reached, and max is total.
     */
    interface ProgressListener {
        fun onProgress(progress: Int, max: Int)
    }

    /**
     * Inside this class, width and height name these fields, which onSizeChanged sets, and not the
     * view's own getters.
     */
    private var width = 0

    private var height = 0

    private var segmentWidth = 0

    var maxTimeInMS = 0L

    var currentTimeInMS = 0L

    var total = 0
        set(value) {
            field = value
            maxTimeInMS = value.toLong() * SEGMENT_DURATION_MS
            if (width == 0)
                return
            segmentWidth = width / value
        }

    private var current = 0

    private val handler = Handler()

    private var seekPaint: Paint? = null

    private var backgroundPaint: Paint? = null

    private var pixelsPerStep = 0f

    var progressListener: ProgressListener? = null

    private var separatorWidth = 5f

    constructor(context: Context) : super(context) {
        initFromAttributes(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initFromAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context,
        attrs,
        defStyle) {
        initFromAttributes(attrs)
    }

    fun getCurrent(): Int {
        return current
    }

    /**
     * Takes a count of finished segments. With total 3, setCurrent(1) moves time to 4000 ms, and
     * the next draw reports segment 2. It does not redraw by itself.
     */
    fun setCurrent(current: Int) {
        this.current = current
        if (current > total)
            this.current = total
        currentTimeInMS = this.current.toLong() * SEGMENT_DURATION_MS
    }

    private val ticker = Ticker()

    private inner class Ticker : Runnable {
        override fun run() {
            // Reposts before drawing so the loop keeps going until stopTicker clears the queue.
            handler.postDelayed(this, WAIT_MS)
            if (pixelsPerStep == 0f)
                recalculatePixelsPerStep()
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (maxTimeInMS <= 0)
            return

        // Time advances one tick per draw, so any extra invalidate also moves progress forward,
        // up to the total.
        currentTimeInMS = minOf(currentTimeInMS + WAIT_MS, maxTimeInMS)

        val progress = currentTimeInMS.toFloat() / maxTimeInMS

        val progressX = width.times(progress).toInt()

        // The 1-based index of the segment holding progressX. With width 1080 and total 3,
        // segmentWidth is 360, so progressX 500 falls in segment 2.
        val completedSegments = progressX / segmentWidth + 1

        // Finished segments; each one after the first starts separatorWidth past its boundary,
        // which leaves a visible gap.
        for (i in 1 until completedSegments) {
            canvas.drawRect(
                if (i == 1) 0f else (i - 1) * segmentWidth.toFloat() + separatorWidth,
                0f,
                (segmentWidth * i).toFloat(),
                height.toFloat(),
                seekPaint)
        }
        canvas.drawRect(
            if (completedSegments == 1) 0f
            else (completedSegments - 1) * segmentWidth.toFloat() + separatorWidth,
            0f,
            progressX.toFloat(),
            height.toFloat(),
            seekPaint)
        // Paints the rest of the current segment in the background colour, and the loop below
        // paints every later segment.
        canvas.drawRect(
            progressX.toFloat(),
            0f,
            (segmentWidth * completedSegments).toFloat(),
            height.toFloat(),
            backgroundPaint)
        for (i in completedSegments until total)
            canvas.drawRect(
                i * segmentWidth.toFloat() + separatorWidth,
                0f,
                (segmentWidth * (i + 1)).toFloat(),
                height.toFloat(),
                backgroundPaint)

        // Fires only when the index changes, not on every frame.
        if (completedSegments != current) {
            current = completedSegments
            progressListener?.onProgress(current, total)
        }

        if (currentTimeInMS >= maxTimeInMS)
            stopTicker()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w
        height = h
        // Skipped until total is known, which avoids dividing by zero.
        if (total != 0 && w != 0)
            segmentWidth = w / total
    }

    fun setSeekColor(color: Int) {
        seekPaint?.color = color
        invalidate()
    }

    private fun initFromAttributes(attrs: AttributeSet?) {
        var seekColor: Int = Color.WHITE
        var backColor: Int = Color.GRAY
        separatorWidth = 3 * resources.displayMetrics.density
        try {
            val a = context.obtainStyledAttributes(attrs, R.styleable.StatusProgressView)
            seekColor = a.getColor(R.styleable.StatusProgressView_status_fillColor, Color.WHITE)
            backColor = a.getColor(R.styleable.StatusProgressView_backgroundColor, Color.GRAY)
            a.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.seekPaint = Paint()
        seekPaint?.color = (seekColor)
        seekPaint?.isAntiAlias = true
        this.backgroundPaint = Paint()
        backgroundPaint?.color = (backColor)
        backgroundPaint?.isAntiAlias = true
    }

    private fun recalculatePixelsPerStep() {
        if (width == 0)
            return
        // Uses long division for the tick count: width 1080 and 12000 ms give 400 ticks, or 2.7
        // pixels per tick.
        pixelsPerStep = width.toFloat() / (maxTimeInMS / WAIT_MS)
    }

    fun startTicker() {
        // Clearing first keeps a second call from running two loops. Two loops would redraw twice
        // as often and, since each draw adds a tick, make time run twice as fast.
        stopTicker()
        handler.post(ticker)
    }

    fun stopTicker() {
        // Clears everything queued on this handler, which in this class is only the ticker.
        handler.removeCallbacksAndMessages(null)
    }

    private companion object {
        /**
         * One tick is both the time added per draw and the delay between redraws, about 33 redraws
         * per second.
         */
        const val WAIT_MS = 30L

        // Duration of one status segment
        const val SEGMENT_DURATION_MS = 4000L
    }
}
