/*
 * Function taking a non-null string and discarding it unused.
 */
package com.tellavio.fakechat.fakenger

internal object NoOpStringLambda : Function1<String, Unit> {
    override fun invoke(str: String) {}
}
