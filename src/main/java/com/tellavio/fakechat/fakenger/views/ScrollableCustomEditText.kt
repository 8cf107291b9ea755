/*
 * An EditText that acts as its own touch listener: on each touch it asks its parent not to
 * intercept, then releases that request on ACTION_UP, so a scrolling container does not take over
 * drags meant for the text. All three constructors install the listener.
 */
package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatEditText

class ScrollableCustomEditText : AppCompatEditText, View.OnTouchListener {

    constructor(context: Context) : super(context) {
        initTouchListener()
    }

    // Keeps the parent from intercepting touches until the finger is lifted
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        try {
            view.parent.requestDisallowInterceptTouchEvent(true)
            when (motionEvent.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_UP -> view.parent.requestDisallowInterceptTouchEvent(false)
            }
            // Returning false lets EditText still handle the event itself, so cursor placement and
            // text scrolling keep working.
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            return true
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initTouchListener()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initTouchListener()
    }

    private fun initTouchListener() {
        setOnTouchListener(this)
    }
}
