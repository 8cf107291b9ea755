/*
 * A WebView whose constructors each hand the superclass a context made by
 * createConfigurationContext with a new Configuration in place of the caller's context, passing
 * all other arguments through unchanged.
 */
package com.tellavio.fakechat.fakenger.views

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

// Every constructor builds the WebView on a context created with an empty Configuration.
class LollipopFixedWebView : WebView {

    constructor(context: Context) : super(context.wrapWithConfiguration())
    constructor(context: Context, attrs: AttributeSet) : super(context.wrapWithConfiguration(), attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context.wrapWithConfiguration(), attrs, defStyleAttr)
    /**
     * The annotation only tells lint this four-argument WebView constructor dates from Lollipop;
     * it adds no runtime version check.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context.wrapWithConfiguration(), attrs, defStyleAttr, defStyleRes)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, privateBrowsing: Boolean) : super(context.wrapWithConfiguration(), attrs, defStyleAttr, privateBrowsing)

    companion object {
        // Lives in the companion because arguments to a super call cannot use instance members.
        fun Context.wrapWithConfiguration() = this.createConfigurationContext(Configuration())
    }
}
