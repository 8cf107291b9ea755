/*
 * Shows a non-full-screen dialog that lists paid features with confirm and decline buttons, and
 * reports the choice along with the position given at creation. The feature list is four string
 * resources joined in order with nothing between them. The message and its label are hidden when
 * showMessage is false. Confirming also opens the market page for the pro package before the
 * dialog is dismissed.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.utils.AppInstallHelper

class ProFeaturesDialog2 : BaseDialogFragment(), View.OnClickListener {
    interface ProChoiceListener {
        fun onConfirm(position: Int, choice: Int)
    }
    
    private var listener: ProChoiceListener? = null
    /**
     * Defaults to true, so the message and its label stay visible unless create passes false.
     */
    private var showMessage = true

    companion object {
        fun create(position: Int, showMessage: Boolean, listener: ProChoiceListener?): ProFeaturesDialog2 {
            val dialog = ProFeaturesDialog2()
            dialog.setup(position, showMessage, listener)
            return dialog
        }
    }

    private fun setup(position: Int, showMessage: Boolean, listener: ProChoiceListener?) {
        setPosition(position)
        this.showMessage = showMessage
        this.listener = listener
        setFullScreen(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_pro_features_2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById<View>(R.id.tvPositive) as TextView).setOnClickListener(this)
        (requireView().findViewById<View>(R.id.tvNegative) as TextView).setOnClickListener(this)

        val feature1 = getString(R.string.feature1)
        val feature2 = getString(R.string.feature2)
        val feature3 = getString(R.string.feature3)
        val feature4 = getString(R.string.feature4)
        val features = "$feature1$feature2$feature3$feature4"

        (requireView().findViewById<View>(R.id.tvProFeatures) as TextView).text = features
        if (!showMessage) {
            (requireView().findViewById<View>(R.id.tvMessage) as TextView).visibility = View.GONE
            (requireView().findViewById<View>(R.id.tvProFeaturesLabel) as TextView).visibility = View.GONE
        }
    }

    /**
     * Each branch calls the listener first and prints any exception it throws, so the rest of the
     * branch still runs. Declining only reports the choice and dismisses the dialog.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvPositive -> {
                try {
                    listener?.onConfirm(position, BUTTON_POSITIVE)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Runs after the listener callback, so the caller learns of the choice before the
                // store page is requested.
                AppInstallHelper.openMarketPage(context, "com.tellavio.fakechat.fakenger.pro")
                dismiss()
            }
            R.id.tvNegative -> {
                try {
                    listener?.onConfirm(position, BUTTON_NEGATIVE)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                dismiss()
            }
        }
    }
}
