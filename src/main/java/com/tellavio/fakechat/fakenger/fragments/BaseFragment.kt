/*
 * Base for the app's fragments. On creation it checks the arguments for a title under titleKey
 * and, if one is present, passes it to setTitle, which does nothing.
 */
package com.tellavio.fakechat.fakenger.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    companion object {
        /**
         * Readable from outside; its setter is private.
         */
        var titleKey = "FRAGMENT_TITLE"
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            if (args.containsKey(titleKey)) {
                val title = args.getString(titleKey)
                setTitle(title)
            }
        }
    }

    fun setTitle(title: String?) {
        // Intentionally left empty
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
