/*
 * Robolectric test that finds the launcher activity the way the system does, from the package's
 * launch intent. It checks that this activity is MainActivity with the contact list shown, renders
 * its window into a bitmap, and prints every visible non-blank text by walking the view tree.
 * NATIVE graphics mode makes Canvas draw real pixels into that bitmap.
 */
package com.tellavio.fakechat.fakenger

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android does: the application from the manifest, then the launcher activity
 * that the manifest names. Writes a picture of its window to target/app-start.png and prints the
 * texts on screen (the README's start command runs this test alone).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherTest {

    @Test
    fun launcherActivityShowsTheChatList() {
        val app = RuntimeEnvironment.getApplication()
        // The application class comes from the manifest, so this fails if the manifest names
        // another class.
        assertTrue(app is FakengerApplication)
        // The launch intent is null when the manifest declares no MAIN/LAUNCHER activity; the !!
        // makes that an immediate failure.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        // setup() runs create, start, postCreate, resume and visible, so the window is attached
        // before the checks.
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // Runs the tasks posted to the main looper during start-up before anything is asserted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java, activity.javaClass)

        val list = activity.findViewById<RecyclerView>(R.id.rvContact)
        assertNotNull(list)
        // isShown is true only if this view and all its ancestors are VISIBLE and attached to a
        // window.
        assertTrue(list.isShown)

        val root = activity.window.decorView
        // The window has no real screen size here, so the decor view is measured and laid out at
        // exactly 720x1280, the bitmap's size, before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the test's working directory, and the target
        // directory must already exist or opening the stream throws.
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${activity.javaClass.simpleName} written to target/app-start.png; texts on screen:")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // Stops at hidden views, so texts inside GONE or INVISIBLE subtrees are never printed.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
