/*
 * A RelativeLayout that measures normally and then caps its width at percent of the smaller value
 * CommonUtils gives for screen width and height, leaving the height as measured. The cap is
 * computed once at construction.
 */
package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import kotlin.math.min

class WidthHeightConstraintView : RelativeLayout {

    private var size = 0

    /**
     * Defaults to 100, so without the attribute the cap is the full smaller screen side.
     */
    private var percent = 100

    constructor(context: Context) : super(context) {
        readAttributes(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
        attrs,
        defStyleAttr) {
        readAttributes(attrs)
    }

    private fun readAttributes(attrs: AttributeSet?) {
        if (attrs != null) {
            try {
                val a = context.obtainStyledAttributes(attrs, R.styleable.WidthHeightConstraintView)
                percent = a.getInt(R.styleable.WidthHeightConstraintView_layout_w_percent,
                    percent)
                a.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        size = (min(CommonUtils.instance.getScreenWidth(), CommonUtils.instance.getScreenHeight())
            .toFloat() * percent / 100).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // With a cap of 540, a measured width of 720 becomes 540 and one of 400 stays 400;
        // children keep the sizes from the uncapped pass.
        setMeasuredDimension(min(size, measuredWidth), measuredHeight)
    }
}
