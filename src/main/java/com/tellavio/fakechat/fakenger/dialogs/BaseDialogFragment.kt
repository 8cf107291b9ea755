/*
 * Base for the app's dialogs. It builds a Dialog with no title, a transparent background and full
 * size, and subclasses supply the content through onCreateView, which DialogFragment then places
 * into that dialog. The show and dismiss overrides absorb framework exceptions. The fragment is
 * retained, so its fields survive configuration changes. isFullScreen must be set before
 * onCreateDialog runs, because it is read only there.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

open class BaseDialogFragment : DialogFragment() {
    /**
     * @return the position
     */
    /**
     * @param position the position to set
     */
    var position: Int = 0

    /**
     * Return the isFullScreen
     */
    /**
     * Set the isFullScreen
     */
    var isFullScreen: Boolean = true
        protected set

    // Subclasses and callers set these with method calls; the JVM names keep clear of the
    // properties' own setters.
    @JvmName("assignPosition")
    fun setPosition(position: Int) {
        this.position = position
    }

    @JvmName("assignFullScreen")
    fun setFullScreen(fullScreen: Boolean) {
        isFullScreen = fullScreen
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Any exception from the framework show, such as one thrown after the host's state has
        // been saved, is printed and dropped, so the dialog simply does not appear.
        try {
            super.show(manager, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps values that factory methods put into fields rather than
        // arguments across configuration changes.
        setRetainInstance(true)
    }

    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This empty container is only a placeholder; a subclass's onCreateView result replaces it
        // as the dialog content.
        val container = RelativeLayout(activity)
        container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(container)

        if (dialog.window != null) {
            if (dialog.window != null)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            if (dialog.window != null) dialog.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // FLAG_FULLSCREEN hides the status bar while the dialog shows; a subclass opts out by
            // setting isFullScreen to false before the dialog is created.
            if (isFullScreen) {
                if (dialog.window != null) dialog.window!!.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
        }

        return dialog
    }

    companion object {
        val firstRequestCode: Int = 201
        val secondRequestCode: Int = 202
        val thirdRequestCode: Int = 203

        // The choice that a dialog reports for each of its buttons
        const val BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE
        const val BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE
        const val BUTTON_NEUTRAL = DialogInterface.BUTTON_NEUTRAL

        /**
         * Gives callers the positive button constant as the result that signals confirmation.
         */
        fun getPositiveResult(): Int = BUTTON_POSITIVE
    }
}
