/*
 * A RelativeLayout that, when showBorder is true, draws a ring around its content. With
 * totalSplits at 0 the ring is a whole circle; otherwise it is totalSplits arcs split by gaps,
 * with the first seen arcs in the seen colour. onSizeChanged supplies the bounds that the arcs
 * need. Set totalSplits before seen, because setSeen clamps against the current total and only the
 * total's setter redraws.
 */
package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.tellavio.fakechat.fakenger.R

class SplitBorderLayout : RelativeLayout {
    companion object {
        private const val gapDegrees = 10
    }

    private var strokeWidth = 0

    private var paint: Paint? = null

    private var viewWidth = 0

    private var viewHeight = 0

    var totalSplits = 0
        set(value) {
            if (seen > value)
                seen = value
            field = value
            invalidate()
        }

    /**
     * The number of arcs, counted from the first one drawn, that use the seen colour; both setters
     * keep it no greater than totalSplits.
     */
    private var seen = 0

    private var arcBounds: RectF? = null

    /**
     * Property initialisers run before the constructor bodies, so this colour is ready when
     * initAttributes gives the paint its first colour.
     */
    private val unseenColor = ContextCompat.getColor(context, R.color.status_ring_unseen)

    private val seenColor = ContextCompat.getColor(context, R.color.status_ring_seen)

    var showBorder = false

    constructor(context: Context) : super(context) {
        initAttributes(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initAttributes(attrs)
    }

    // The adapters set these by method call; the JVM names keep clear of the properties' setters.
    @JvmName("assignTotalSplits")
    fun setTotalSplits(totalSplits: Int) {
        this.totalSplits = totalSplits
    }

    @JvmName("assignShowBorder")
    fun setShowBorder(showBorder: Boolean) {
        this.showBorder = showBorder
    }

    fun getSeen(): Int {
        return seen
    }

    /**
     * Clamps without redrawing: with totalSplits 3, setSeen(5) stores 3.
     */
    fun setSeen(seen: Int) {
        if (seen > totalSplits) {
            this.seen = totalSplits
            return
        }
        this.seen = seen
    }

    private fun initAttributes(attrs: AttributeSet?) {
        // 3.2 dp in pixels, truncated: at density 2.0 this gives 6.
        strokeWidth = (3.2 * resources.displayMetrics.density).toInt()
        if (attrs != null) {
            try {
                val a = context.obtainStyledAttributes(attrs, R.styleable.SplitBorderLayout)
                showBorder = a.getBoolean(R.styleable.SplitBorderLayout_show_border, showBorder)
                a.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // A non-null background lets this ViewGroup's onDraw run.
        setBackgroundColor(Color.TRANSPARENT)
        paint = Paint().also {
            it.style = Paint.Style.STROKE
            it.strokeWidth = strokeWidth.toFloat()
            it.color = unseenColor
            it.strokeCap = Paint.Cap.ROUND
            it.isAntiAlias = true
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (showBorder)
            if (totalSplits == 0) {
                // Centred on the view, with the radius taken from the width alone and pulled in by
                // one stroke width.
                canvas.drawCircle(
                    (viewWidth / 2).toFloat(),
                    (viewHeight / 2).toFloat(),
                    (viewWidth / 2 - strokeWidth).toFloat(),
                    paint
                )
            } else {
                drawSplits(canvas)
            }
    }

    private fun drawSplits(canvas: Canvas) {
        val bounds = arcBounds ?: return
        // A single arc gets no gap and closes into a full ring; otherwise there is one gap per
        // arc.
        val gapsNumber = if (totalSplits <= 1) 0 else totalSplits
        val totalGap = gapsNumber * gapDegrees
        val sweepForEachArc = (360f - totalGap) / totalSplits
        // Canvas angles run clockwise from three o'clock, so 270 is the top. With 4 splits each
        // sweep is (360 - 40) / 4 = 80. The first arc starts at 270 - 80 - 5 = 185 and ends 5
        // degrees short of the top, and later arcs follow counterclockwise.
        var startAngle = 270f - sweepForEachArc - gapDegrees / 2
        repeat(totalSplits) {
            if (it < seen)
                paint?.run {
                    color = seenColor
                }
            else
                paint?.run {
                    color = unseenColor
                }
            canvas.drawArc(bounds, startAngle, sweepForEachArc, false, paint)
            // Steps back one sweep plus one gap, so 185 becomes 95 in the 4-split example.
            startAngle -= gapDegrees + sweepForEachArc
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
        // Inset by one stroke width on each side so the stroke stays inside the view.
        arcBounds = RectF(
            strokeWidth.toFloat(),
            strokeWidth.toFloat(),
            (w - strokeWidth).toFloat(),
            (h - strokeWidth).toFloat()
        )
    }
}
