/*
 * Checks the order in which FloatingActionsMenu reports events. expand and collapse notify the
 * update listener. A button id set while the menu is open reaches the menu listener only after
 * "collapsed". A later open-and-close with no button set reports no click.
 */
package com.tellavio.fakechat.fakenger.views

import android.app.Application
import com.tellavio.fakechat.fakenger.views.fam.FloatingActionsMenu
import com.tellavio.fakechat.fakenger.views.fam.FloatingMenuListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FloatingActionsMenuTest {

    @Test
    fun clickedButtonIsReportedOnceTheMenuCollapses() {
        val menu = FloatingActionsMenu(RuntimeEnvironment.getApplication())
        val events = ArrayList<String>()
        menu.setOnFloatingActionsMenuUpdateListener(object : FloatingActionsMenu.FloatingActionsMenuUpdateListener {
            override fun onMenuExpanded() { events.add("expanded") }
            override fun onMenuCollapsed() { events.add("collapsed") }
        })
        menu.setFloatingMenuListener(object : FloatingMenuListener {
            override fun onMenuButtonClicked(clickedButtonId: Int) { events.add("clicked $clickedButtonId") }
        })

        menu.expand()
        // The id is set directly between expand and collapse, which stands in for a button tap.
        menu.clickedButtonId = 42
        menu.collapse()
        // A later collapse without a click reports no button.
        menu.expand()
        menu.collapse()

        assertEquals(listOf("expanded", "collapsed", "clicked 42", "expanded", "collapsed"), events)
    }
}
