// Stand-in for StartApp's banner view (StartApp SDK, not served), under the name the app imports: it stays empty.
package com.tellavio.fakechat.fakenger.views.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class Banner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun showBanner() {}

    fun hideBanner() {}
}
