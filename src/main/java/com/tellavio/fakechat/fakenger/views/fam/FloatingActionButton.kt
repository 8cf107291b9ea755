package com.tellavio.fakechat.fakenger.views.fam

import android.content.Context
import android.util.AttributeSet

/**
 * A button of the floating actions menu (com.getbase's FloatingActionButton under the project's name).
 */
class FloatingActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    com.getbase.floatingactionbutton.FloatingActionButton(context, attrs, defStyle)
