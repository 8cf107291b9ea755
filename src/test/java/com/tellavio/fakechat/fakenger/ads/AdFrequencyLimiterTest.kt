/*
 * Checks that a fresh AdFrequencyLimiter, built by reflection, lets tick 1 and tick 6 of ten
 * through and blocks all the others.
 */
package com.tellavio.fakechat.fakenger.ads

import com.tellavio.fakechat.fakenger.adlimit.AdFrequencyLimiter
import org.junit.Assert.assertEquals
import org.junit.Test

class AdFrequencyLimiterTest {
    @Test
    fun letsOneTickInFiveThroughStartingWithTheFirst() {
        val limiter = AdFrequencyLimiter::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val ticks = (1..10).map { limiter.tick(null) }
        assertEquals(listOf(true, false, false, false, false, true, false, false, false, false), ticks)
    }
}
