/*
 * A View measured with its width spec passed as both specs, so its height follows the same
 * constraint as its width and heightMeasureSpec is ignored.
 */
package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

class SquareView : View {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context,
        attrs,
        defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
