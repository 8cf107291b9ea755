package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.util.AttributeSet

/**
 * The app's round profile picture: de.hdodenhof's CircleImageView under the project's name.
 */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    de.hdodenhof.circleimageview.CircleImageView(context, attrs, defStyle)
