package com.tellavio.fakechat.fakenger.views

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StatusProgressViewTest {

    @Test
    fun segmentsAdvanceEveryFourSecondsAndJumpOnSetCurrent() {
        val view = StatusProgressView(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 300, 10)
        view.total = 3
        val reported = ArrayList<Int>()
        view.progressListener = object : StatusProgressView.ProgressListener {
            override fun onProgress(progress: Int, max: Int) {
                reported.add(progress)
                assertEquals(3, max)
            }
        }
        val canvas = Canvas(Bitmap.createBitmap(300, 10, Bitmap.Config.ARGB_8888))

        // Each draw is one 30 ms tick: 4000 ms fill the first segment.
        repeat(130) { view.draw(canvas) }
        assertEquals(listOf(1), reported)
        repeat(10) { view.draw(canvas) }
        assertEquals(listOf(1, 2), reported)

        // Jumping to the third segment (index 2) reports it on the next tick.
        view.setCurrent(2)
        view.draw(canvas)
        assertEquals(listOf(1, 2, 3), reported)

        // The end is reported once (past the total); later redraws do not move time on.
        repeat(600) { view.draw(canvas) }
        assertEquals(listOf(1, 2, 3, 4), reported)
    }
}
