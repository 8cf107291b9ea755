/*
 * A RelativeLayout whose measured width and height are both fixed to percent of the smaller value
 * CommonUtils gives for screen width and height. The size is worked out once at construction and
 * applies whatever size the parent offers.
 */
package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import kotlin.math.min

class SquarePercentView : RelativeLayout {

    private var size = 0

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
                val a = context.obtainStyledAttributes(attrs, R.styleable.SquarePercentView)
                percent = a.getInt(R.styleable.SquarePercentView_layout_percent,
                    percent)
                a.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // With a 1080 by 2340 screen and percent 80, the size is 1080 * 80 / 100 = 864.
        size = (min(CommonUtils.instance.getScreenWidth(), CommonUtils.instance.getScreenHeight())
            .toFloat() * percent / 100).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The superclass pass still measures the children against the incoming specs; only this
        // view's own size is then replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(size, size)
    }
}
