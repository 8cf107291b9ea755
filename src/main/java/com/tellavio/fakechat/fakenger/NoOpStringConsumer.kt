/*
 * Function taking a nullable string and doing nothing with it.
 */
package com.tellavio.fakechat.fakenger

internal object NoOpStringConsumer : Function1<String?, Unit> {
    override fun invoke(str: String?) {}
}
