/*
 * A RelativeLayout whose measured width is forced to percent of the smaller value CommonUtils
 * gives for screen width and height. The width is computed once at construction, and the height
 * comes from the normal measure pass.
 */
package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import kotlin.math.min

class WidthPercentView : RelativeLayout {

    /**
     * Inside this class, width names this field, not the view's laid-out width.
     */
    private var width = 0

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
                val a = context.obtainStyledAttributes(attrs, R.styleable.WidthPercentView)
                percent = a.getInt(R.styleable.WidthPercentView_layout_percent_w, percent)
                a.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        width = (min(CommonUtils.instance.getScreenWidth(), CommonUtils.instance.getScreenHeight())
            .toFloat() * percent / 100).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Not capped by the parent: with percent 50 on a 1080 by 2340 screen the width is 540 even
        // if the parent offers less.
        setMeasuredDimension(width, measuredHeight)
    }
}
