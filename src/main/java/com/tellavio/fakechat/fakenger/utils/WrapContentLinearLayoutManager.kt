/*
 * A LinearLayoutManager that catches any exception thrown while laying out children and logs it
 * instead of letting it crash the app.
 */
package com.tellavio.fakechat.fakenger.utils

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class WrapContentLinearLayoutManager : LinearLayoutManager {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        // Only a fixed log line is recorded; the exception and its message are dropped.
        try {
            super.onLayoutChildren(recycler, state)
        } catch (ex: Exception) {
            Logger.logDebug("onLayoutChildren exception.....")
        }
    }

}
