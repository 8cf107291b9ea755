/*
 * Holds view helpers: screen size from system display metrics, mm:ss text for elapsed
 * milliseconds, hiding icons in submenus, loading a circular profile image over a placeholder,
 * converting dp to pixels, and tinting images. Each helper is independent and keeps no state of
 * its own. Most of them catch exceptions and leave the view as it was rather than throwing.
 * CommonUtils forwards its screen-size methods to the ones here.
 */
package com.tellavio.fakechat.fakenger.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Menu
import android.widget.ImageView
import androidx.annotation.ColorInt
import com.tellavio.fakechat.fakenger.utils.ImageLoader.FileCategory.ImageType
import java.util.Locale

object UiUtils {
    val screenWidth: Int
        get() = Resources.getSystem().displayMetrics.widthPixels

    val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    // Some callers read the screen size by method call; the JVM names keep clear of the properties'.
    @JvmName("screenWidthOf")
    fun getScreenWidth(): Int = screenWidth

    @JvmName("screenHeightOf")
    fun getScreenHeight(): Int = screenHeight

    /**
     * Converts milliseconds to whole seconds and prints minutes and seconds without capping
     * minutes at 59; for example, 125000 gives "02:05" and 3725000 gives "62:05". Anything under
     * one second, zero or negative gives "00:00".
     */
    fun formatElapsedTime(elapsed: Long): String {
        if (elapsed > 0L) {
            val observedInSeconds = elapsed / 1000

            if (observedInSeconds > 0) {
                return String.format(
                    Locale.getDefault(),
                    "%02d:%02d",
                    observedInSeconds / 60,
                    observedInSeconds % 60
                )
            }
        }

        return "00:00"
    }

    /**
     * Only the first level of submenus is visited; items without a submenu keep their icons. An
     * exception from any item stops the loop for the remaining items and is printed.
     */
    fun hideSubMenuIcons(context: Context?, menu: Menu) {
        context ?: return
        try {
            for (i in 0 until menu.size()) {
                val menuItem = menu.getItem(i)
                if (menuItem.hasSubMenu()) {
                    val subMenu = menuItem.subMenu

                    for (j in 0 until subMenu.size()) {
                        val subMenuItem = subMenu.getItem(j)
                        subMenuItem.icon.setVisible(false, true)
                    }
                }
            }
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }
    }

    fun loadProfileImage(imageView: ImageView, url: String?, placeHolder: Int) {
        try {
            // The placeholder is set first, so it shows while ImageLoader works and stays when the
            // URL is null or empty.
            imageView.setImageResource(placeHolder)
            url?.also {
                if (!TextUtils.isEmpty(it))
                    ImageLoader.loadImage(
                        it,
                        null,
                        ImageType.PROFILE,
                        placeHolder,
                        imageView,
                        resizeCircular = true
                    )
                else
                    imageView.setImageResource(placeHolder)
            } ?: run {
                imageView.setImageResource(placeHolder)
            }
        } catch (ignore: Exception) {
        }
    }

    fun dpToPx(context: Context, dp: Float): Float {
        // Scales by densityDpi over the 160 dpi baseline without truncation; for example, 16 dp at
        // 480 dpi gives 16 * 3 = 48 px.
        return dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    fun tintImage(imageView: ImageView?, @ColorInt tintColor: Int) {
        if (imageView != null) {
            try {
                // SRC_IN keeps the image's alpha shape and replaces its colors with tintColor, so
                // transparent areas stay transparent.
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }

        }
    }
}
