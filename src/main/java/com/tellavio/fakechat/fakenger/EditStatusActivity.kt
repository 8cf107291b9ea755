/*
 * Runs a two-page status editor in a ViewPager, where page 0 lists statuses and page 1 shows the
 * entries of one status. Each page change goes through onPageSelected into three updaters: one
 * sets the floating button icon, one recolours the tabs and one shows a one-time tutorial. The
 * activity reaches the entries fragment by taking adapter item 1. It uses that fragment to bind
 * opened statuses, to clear deleted ones and to supply the status id for new image entries. Image
 * entries come back from the media picker through onActivityResult and are written to the database
 * with that id.
 */
package com.tellavio.fakechat.fakenger

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.tellavio.fakechat.fakenger.adapters.StatusPagerAdapter
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.ads.PreferenceStore
import com.tellavio.fakechat.fakenger.ads.TapTargetTutorial
import com.tellavio.fakechat.fakenger.dialogs.ContactPickerDialog
import com.tellavio.fakechat.fakenger.dialogs.ThemedDialogBuilder
import com.tellavio.fakechat.fakenger.fragments.StatusEntriesFragment
import com.tellavio.fakechat.fakenger.fragments.StatusListFragment
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntryEntity
import com.tellavio.fakechat.fakenger.utils.ActivityLauncher
import com.tellavio.fakechat.fakenger.utils.AdManager
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.views.fam.FloatingActionButton
import com.tellavio.fakechat.fakenger.views.fam.FloatingActionsMenu
import com.tellavio.fakechat.fakenger.views.fam.FloatingMenuListener
import java.util.Date

class EditStatusActivity : AdsActivity(), View.OnLongClickListener,
    View.OnClickListener, ContactPickerDialog.ContactSelectionListener, StatusListFragment.StatusActionListener,
    TapTargetTutorial.TapTargetListener {

    /**
     * Set on the first back press from page 0 and never reset, so the ad manager is offered at
     * most one back press for each activity instance.
     */
    private var backPressedOnce = false
    /**
     * Each pending flag is true while its tutorial has not been shown. It is read from
     * PreferenceStore in onCreate and cleared only after the tutorial has been shown.
     */
    private var statusListTutorialPending = false
    private var entriesTutorialPending = false

    /**
     * Wipes all status rows and then the status image files. Each step has its own try, so a
     * database failure still lets the file deletion run.
     */
    private fun clearStatusData() {
        try {
            AppDatabase2.StatusDatabase.clearAll(applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            ImageLoader.deleteFiles(null, ImageLoader.FileCategory.ImageType.STATUS)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun reloadEntriesFragment() {
        try {
            val pager = findViewById<ViewPager>(R.id.vpStatusViewPager)
            // Index 1 is the entries page only because tabFragments adds StatusEntriesFragment
            // second. The cast throws if that order changes, and the exception is only logged.
            val fragment = (pager.adapter as StatusPagerAdapter)
                .getItem(1) as StatusEntriesFragment
            fragment.deleteEntries()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun setupViewPager() {
        val pager = findViewById<ViewPager>(R.id.vpStatusViewPager)
        pager.adapter = StatusPagerAdapter(
            supportFragmentManager,
            tabFragments(),
            tabTitles()
        )
        findViewById<ViewPager>(R.id.vpStatusViewPager).addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // On each selection the FAB icon is set first, then the tab colours, then the
            // tutorial, which targets fabSupport.
            override fun onPageSelected(position: Int) {
                updateFabForPage(position)
                updateTabBackground(position)
                showTutorialForPage(position)
            }
        })
    }

    /**
     * Opens the media picker if PermissionManager reports the needed permissions. Otherwise it
     * asks for them with request code 5009, but only when allowPrompt is true. Any exception is
     * logged and nothing opens.
     */
    private fun pickImageIfPermitted(allowPrompt: Boolean) {
        try {
            if (PermissionManager.getInstance().hasRequiredPermissions(applicationContext, true)) {
                ActivityLauncher.openMediaPicker(this, mediaPickerArgs())
            } else if (allowPrompt) {
                PermissionManager.getInstance().requestCameraPermission(
                    this@EditStatusActivity,
                    "Permission Required",
                    5009
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Views missing from the layout are skipped. Both listeners point at this activity, and its
     * onLongClick returns false.
     */
    private fun bindClickListener(viewId: Int) {
        val view = findViewById<View>(viewId)
        if (view != null) {
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }
    }

    /**
     * Acts only while the menu is expanded: it stores the tapped button id on the menu and then
     * collapses it. On a collapsed menu the click is dropped.
     */
    private fun handleFabMenuClick(buttonId: Int) {
        if (findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu) != null) {
            val menu = findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu)
            if (menu.isExpanded) {
                findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).setClickedButtonId(
                    buttonId
                )
                findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).collapse()
            }
        }
    }

    /**
     * Both pages show and enable fabSupport and hide the menu; they differ only in the icon
     * resource. For any other position only the visibility is set, and the previous icon stays.
     */
    private fun updateFabForPage(position: Int) {
        val fab = findViewById<FloatingActionButton>(R.id.fabSupport)
        fab.visibility = View.VISIBLE
        when (position) {
            0 -> {
                findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).visibility =
                    View.GONE
                findViewById<FloatingActionButton>(R.id.fabSupport).isClickable = true
                findViewById<FloatingActionButton>(R.id.fabSupport).setImageResource(2131165396)
            }
            1 -> {
                findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).visibility =
                    View.GONE
                findViewById<FloatingActionButton>(R.id.fabSupport).isClickable = true
                findViewById<FloatingActionButton>(R.id.fabSupport).setImageResource(2131165356)
            }
        }
    }

    /**
     * Both pages use a 100 ms delay. Nothing is scheduled once the page's pending flag has been
     * cleared.
     */
    private fun showTutorialForPage(position: Int) {
        when (position) {
            0 -> {
                if (statusListTutorialPending) scheduleStatusListTutorial(100L)
            }
            1 -> {
                if (entriesTutorialPending) scheduleEntriesTutorial(100L)
            }
        }
    }

    /**
     * The two tab backgrounds swap between the same pair of colour resources. rlMyStatus, which
     * selects page 0, gets one colour on page 0 and the other on page 1, and rlMyFriendsStatus
     * gets the reverse. Tabs missing from the layout are skipped.
     */
    private fun updateTabBackground(position: Int) {
        when (position) {
            0 -> {
                val friendsTab = findViewById<RelativeLayout>(R.id.rlMyFriendsStatus)
                if (friendsTab != null) {
                    findViewById<RelativeLayout>(R.id.rlMyFriendsStatus).setBackgroundColor(ContextCompat.getColor(applicationContext, 2131034322))
                }
                val myTab = findViewById<RelativeLayout>(R.id.rlMyStatus)
                if (myTab != null) {
                    findViewById<RelativeLayout>(R.id.rlMyStatus).setBackgroundColor(ContextCompat.getColor(applicationContext, 2131034324))
                }
            }
            1 -> {
                val friendsTab = findViewById<RelativeLayout>(R.id.rlMyFriendsStatus)
                if (friendsTab != null) {
                    findViewById<RelativeLayout>(R.id.rlMyFriendsStatus).setBackgroundColor(ContextCompat.getColor(applicationContext, 2131034324))
                }
                val myTab = findViewById<RelativeLayout>(R.id.rlMyStatus)
                if (myTab != null) {
                    findViewById<RelativeLayout>(R.id.rlMyStatus).setBackgroundColor(ContextCompat.getColor(applicationContext, 2131034322))
                }
            }
        }
    }

    // Id of the status shown on the entries page; 0 if it cannot be read
    private fun currentStatusId(): Long? {
        // Returns statusId as the fragment holds it, which can be null. The 0 fallback applies
        // only when the lookup or cast throws.
        try {
            val currentFragment: Fragment
            currentFragment = (findViewById<ViewPager>(R.id.vpStatusViewPager).adapter as StatusPagerAdapter)
                .getItem(1)
            return (currentFragment as StatusEntriesFragment).statusId
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return 0L
    }

    /**
     * Must stay the same length and order as the fragment list from tabFragments.
     */
    private fun tabTitles(): List<String> {
        val titles = ArrayList<String>()
        titles.add("STATUS_LIST")
        titles.add("STATUS_ENTRIES")
        return titles
    }

    /**
     * Parallel to tabTitles: fragment i goes with title i, and page 0 is the status list while
     * page 1 is the entries page. Every position check in this class relies on that order.
     */
    private fun tabFragments(): List<Fragment> {
        val fragments = ArrayList<Fragment>()
        fragments.add(StatusListFragment.newInstance("STATUS_LIST"))
        fragments.add(StatusEntriesFragment.newInstance("STATUS_ENTRIES", null))
        return fragments
    }

    /**
     * SUB_DIR is the current status id as text, so a null id becomes the text null and a failed
     * lookup gives 0. IMAGE_TYPE and IMAGE_NAME both carry the STATUS image type.
     */
    private fun mediaPickerArgs(): Bundle {
        val args = Bundle()
        args.putString("SUB_DIR", currentStatusId().toString())
        args.putSerializable(
            "IMAGE_TYPE",
            ImageLoader.FileCategory.ImageType.STATUS
        )
        args.putSerializable(
            "IMAGE_NAME",
            ImageLoader.FileCategory.ImageType.STATUS
        )
        return args
    }

    private fun setupFabListeners() {
        findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).setOnFloatingActionsMenuUpdateListener(object :
            FloatingActionsMenu.FloatingActionsMenuUpdateListener {
            // The overlay is unclickable while the menu is open and clickable while it is closed.
            override fun onMenuExpanded() {
                val overlay = findViewById<RelativeLayout>(R.id.rlTouchOverlay)
                overlay.isClickable = false
            }

            override fun onMenuCollapsed() {
                val overlay = findViewById<RelativeLayout>(R.id.rlTouchOverlay)
                overlay.isClickable = true
            }
        })
        findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).setFloatingMenuListener(object :
            FloatingMenuListener {
            // Only fabCreateImageStatus leads to the image picker. Other items are ignored here.
            override fun onMenuButtonClicked(itemId: Int) {
                if (itemId == R.id.fabCreateImageStatus) {
                    pickImageIfPermitted(true)
                }
            }
        })
        // fabSupport gets only a click listener, while the two menu buttons also get the
        // long-click listener through bindClickListener.
        findViewById<FloatingActionButton>(R.id.fabSupport).setOnClickListener(this)
        bindClickListener(R.id.fabCreateTextStatus)
        bindClickListener(R.id.fabCreateImageStatus)
        findViewById<RelativeLayout>(R.id.rlTouchOverlay).setOnClickListener(this)
        // setOnClickListener makes a view clickable, so the overlay is switched back to
        // unclickable here and stays that way until a menu collapse sets it.
        val overlay = findViewById<RelativeLayout>(R.id.rlTouchOverlay)
        overlay.isClickable = false
    }

    /**
     * The chosen contact comes back through onContactSelected, which creates a new status for it.
     */
    private fun showStatusDialog() {
        val dialog = ContactPickerDialog.create(1, this)
        dialog.show(supportFragmentManager, ContactPickerDialog::class.java.simpleName)
    }

    /**
     * Confirming runs clearStatusData, which removes every status and status image; cancelling
     * only closes the dialog.
     */
    private fun showClearStatusDialog() {
        ThemedDialogBuilder(this).setCancelable(true).setTitle(2131755074)
            .setPositiveButton(2131755136, DialogInterface.OnClickListener { dialog, which -> clearStatusData() })
            .setNegativeButton(2131755120, DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> })
            .show()
    }

    /**
     * Confirming calls deleteEntries on the entries fragment, and cancelling does nothing.
     */
    private fun showDeleteEntryDialog() {
        ThemedDialogBuilder(this).setCancelable(true).setTitle(
            2131755075
        )
            .setPositiveButton(2131755136, DialogInterface.OnClickListener { dialog, which -> reloadEntriesFragment() })
            .setNegativeButton(2131755120, DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> })
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 6003 is the result code of the image picker launched with mediaPickerArgs's arguments.
        // Cancelled results and results without data are ignored.
        if (requestCode == 6003 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                // handleImageResult saves nothing if the result has no IMAGE_NAME.
                handleImageResult(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * On the entries page, back returns to the status list and never leaves the activity or
     * reaches the ad check. From the list page, if tryInterstitial returns true the activity stays
     * open, and the next press closes it.
     */
    override fun onBackPressed() {
        val pager = findViewById<ViewPager>(R.id.vpStatusViewPager)
        if (pager.currentItem == 1) {
            findViewById<ViewPager>(R.id.vpStatusViewPager).setCurrentItem(0)
            return
        }
        // Only the first back press gives the ad manager a chance to intercept
        if (!backPressedOnce) {
            backPressedOnce = true
            if (AdManager.tryInterstitial(this, false)) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // On the list page the button starts a new status through the contact picker; on the
            // entries page it adds an image entry.
            R.id.fabSupport -> {
                val pager = findViewById<ViewPager>(R.id.vpStatusViewPager)
                if (pager.currentItem == 0) {
                    showStatusDialog()
                } else {
                    pickImageIfPermitted(true)
                }
            }
            R.id.fab_expand_menu_button -> {
                findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).collapse()
            }
            R.id.fabCreateImageStatus, R.id.fabCreateTextStatus -> handleFabMenuClick(v.id)
            // rlMyFriendsStatus selects page 1 and rlMyStatus selects page 0. The check skips
            // setCurrentItem when that page is already shown.
            R.id.rlMyFriendsStatus -> {
                val pager = findViewById<ViewPager>(R.id.vpStatusViewPager)
                if (pager.currentItem != 1) {
                    findViewById<ViewPager>(R.id.vpStatusViewPager).setCurrentItem(1)
                }
            }
            R.id.rlMyStatus -> {
                val pager = findViewById<ViewPager>(R.id.vpStatusViewPager)
                if (pager.currentItem != 0) {
                    findViewById<ViewPager>(R.id.vpStatusViewPager).setCurrentItem(0)
                }
            }
            // Delete acts on the visible page: entries are deleted on page 1, and all statuses are
            // cleared on page 0.
            R.id.ibDeleteAll -> {
                val pager = findViewById<ViewPager>(R.id.vpStatusViewPager)
                if (pager.currentItem == 1) {
                    showDeleteEntryDialog()
                } else {
                    if (findViewById<ViewPager>(R.id.vpStatusViewPager).currentItem == 0) {
                        showClearStatusDialog()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427364)
        // A tutorial is pending while PreferenceStore has not yet marked its fragment's class name
        // as enabled. Showing the tutorial sets that mark, so each tutorial appears once across
        // launches.
        statusListTutorialPending = !PreferenceStore.getInstance().isClassEnabled(applicationContext, StatusListFragment::class.java.simpleName)
        entriesTutorialPending = !PreferenceStore.getInstance().isClassEnabled(applicationContext, StatusEntriesFragment::class.java.simpleName)
        findViewById<RelativeLayout>(R.id.rlMyStatus).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlMyFriendsStatus).setOnClickListener(this)
        findViewById<View>(R.id.ibDeleteAll).setOnClickListener(this)
        setupViewPager()
        setupFabListeners()
        // The initial styling for page 0 is applied by hand, because ViewPager does not call
        // onPageSelected for the page shown at start.
        updateFabForPage(0)
        updateTabBackground(0)
        showTutorialForPage(0)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 5009 matches the request made in pickImageIfPermitted. The retry passes allowPrompt
        // false, so it opens the picker if permission was granted and otherwise stops without
        // asking again.
        if (requestCode == 5009) {
            pickImageIfPermitted(false)
        }
    }

    /**
     * Tapping the tutorial target acts like the real control it points at: on both pages it clicks
     * the FAB (the menu is hidden on every page).
     */
    override fun onTargetClick(view: View) {
        try {
            findViewById<FloatingActionButton>(R.id.fabSupport).performClick()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The other tutorial events are ignored.
     */
    override fun onTargetLongClick(view: View) {
    }

    override fun onOuterCircleClick(view: View) {
    }

    override fun onTargetCancel(view: View) {
    }

    /**
     * Returning false leaves long presses unconsumed, so they have no effect here.
     */
    override fun onLongClick(view: View): Boolean {
        return false
    }

    /**
     * Only IMAGE_NAME is required. The caption may be null and is stored as the entry body.
     */
    private fun handleImageResult(data: Intent) {
        val name = data.getStringExtra("IMAGE_NAME")
        val caption = data.getStringExtra("IMAGE_CAPTION")
        if (name != null) {
            saveImageStatusEntry(name, caption)
        }
    }

    /**
     * The tutorial runs from a message posted on fabSupport after delay milliseconds, not at once.
     */
    private fun scheduleStatusListTutorial(delay: Long) {
        try {
            findViewById<FloatingActionButton>(R.id.fabSupport).postDelayed({
                try {
                    TapTargetTutorial.getInstance().showTutorial(
                        this@EditStatusActivity,
                        findViewById<FloatingActionButton>(R.id.fabSupport),
                        getString(2131755496), "", true, false, false,
                        this@EditStatusActivity
                    )
                    // The enabled mark and the cleared flag are set only after showTutorial
                    // returns without throwing. If it throws, the tutorial stays pending and is
                    // scheduled again on the next selection of that page.
                    PreferenceStore.getInstance().setClassEnabled(applicationContext, StatusListFragment::class.java.simpleName, true)
                    statusListTutorialPending = false
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }, delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Works like scheduleStatusListTutorial but with the entries text and the
     * StatusEntriesFragment preference key.
     */
    private fun scheduleEntriesTutorial(delay: Long) {
        try {
            findViewById<FloatingActionButton>(R.id.fabSupport).postDelayed({
                try {
                    TapTargetTutorial.getInstance().showTutorial(
                        this@EditStatusActivity,
                        findViewById<FloatingActionButton>(R.id.fabSupport),
                        getString(2131755497), "", true, false, false,
                        this@EditStatusActivity
                    )
                    PreferenceStore.getInstance().setClassEnabled(applicationContext, StatusEntriesFragment::class.java.simpleName, true)
                    entriesTutorialPending = false
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }, delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Creates a status owned by the chosen contact and stamped with the current time. This method
     * only inserts it and refreshes no view.
     */
    override fun onContactSelected(contactEntity: ContactEntity) {
        val status = StatusEntity()
        status.contactId = contactEntity.id
        status.createdAt = Date()
        AppDatabase2.StatusDatabase.insertStatus(applicationContext, status)
    }

    /**
     * The status is bound before the switch to page 1, so the entries page already holds it when
     * it is selected. If the lookup or the binding throws, the page does not change.
     */
    override fun onStatusOpened(status: Status) {
        try {
            val fragment = (findViewById<ViewPager>(R.id.vpStatusViewPager).adapter as StatusPagerAdapter)
                .getItem(1) as StatusEntriesFragment
            fragment.bindStatus(status)
            findViewById<ViewPager>(R.id.vpStatusViewPager).currentItem = 1
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The entries fragment decides whether the deleted status is the one it is showing.
     */
    override fun onStatusDeleted(status: Status) {
        try {
            val fragment = (findViewById<ViewPager>(R.id.vpStatusViewPager).adapter as StatusPagerAdapter)
                .getItem(1) as StatusEntriesFragment
            fragment.clearStatusIfCurrent(status)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * remoteId links the entry to the status on the entries page. It is null if the fragment's
     * statusId is null and 0 if the lookup throws. The picked file name goes into title and the
     * caption into body.
     */
    private fun saveImageStatusEntry(name: String, caption: String?) {
        val status = StatusEntryEntity()
        status.body = caption
        status.title = name
        status.type = StatusEntryEntity.MessageType.IMAGE
        status.createdAt = Date()
        status.remoteId = currentStatusId()
        AppDatabase2.StatusDatabase.insertEntry(applicationContext, status)
    }
}
