/*
 * Checks ImageLoader's file handling against Robolectric storage. A saved image can be found and
 * decoded in its category and contact folder, and deleting it removes the file. A save with no
 * bitmap reports a null name, and scaleBitmap caps the longer side while keeping the aspect ratio.
 */
package com.tellavio.fakechat.fakenger.utils

import android.app.Application
import android.graphics.Bitmap
import com.tellavio.fakechat.fakenger.utils.ImageLoader.FileCategory.ImageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {

    @Test
    fun savedImageIsFoundThenDeleted() {
        // An array lets the anonymous listener store the name for the test to read after the wait.
        val saved = arrayOfNulls<String>(1)
        // saveImage reports through the listener, so the test blocks on a latch for up to 10
        // seconds.
        val done = CountDownLatch(1)
        ImageLoader.saveImage(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), "7", "pic.png", ImageType.MEDIA,
            object : ImageLoader.ImageSaveCallbacks.ImageSaveListener {
                override fun onImageSaved(imageName: String?) {
                    saved[0] = imageName
                    done.countDown()
                }
            })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals("pic.png", saved[0])

        val path = ImageLoader.getFilePath("pic.png", "7", ImageType.MEDIA, false)
        assertTrue(ImageLoader.fileExists(path))
        // Decoding is asked for a 20x10 target, half of the saved 40x20 bitmap.
        assertNotNull(ImageLoader.decodeFile(path, 20, 10))
        // Another category or contact folder does not hold it.
        assertFalse(ImageLoader.fileExists(ImageLoader.getFilePath("pic.png", "8", ImageType.MEDIA, false)))

        assertTrue(ImageLoader.deleteImage("pic.png", "7", ImageType.MEDIA))
        assertFalse(ImageLoader.fileExists(path))
    }

    @Test
    fun failedSaveReportsNoName() {
        // Starting from "unset" shows that the callback really wrote null.
        val saved = arrayOf<String?>("unset")
        val done = CountDownLatch(1)
        ImageLoader.saveImage(null, null, ImageType.PROFILE, object : ImageLoader.ImageSaveCallbacks.ImageSaveListener {
            override fun onImageSaved(imageName: String?) {
                saved[0] = imageName
                done.countDown()
            }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(null, saved[0])
    }

    @Test
    fun scaleBitmapCapsTheLongerSide() {
        // 2000x1000 with a cap of 500 becomes 500x250, keeping the 2:1 ratio.
        val scaled = ImageLoader.scaleBitmap(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888), 500)!!
        assertEquals(500, scaled.width)
        assertEquals(250, scaled.height)
    }
}
