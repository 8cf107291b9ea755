/*
 * Runs the app's main screen: a ViewPager of up to four tab fragments whose visible page count,
 * header, bottom bar and floating buttons all switch between two layouts according to
 * SettingsManager's isNewUi flag. Clicks from the header, bottom bar, floating action menu and a
 * popup options menu are routed through onClick and the menu callbacks to other activities,
 * dialogs, screen capture or the device contact picker. Permission requests and activity results
 * come back through numeric request codes, and each handler re-enters the method that issued the
 * request. onCreate must call setContentView before any findViewById, and the pager adapter must
 * exist before the tab layout is bound to it. Two fields carry state across calls: backPressArmed
 * for the double-press exit and tutorialPending for the first-run contact tutorial.
 */
package com.tellavio.fakechat.fakenger

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.tellavio.apprate.AppRater
import com.tellavio.fakechat.fakenger.adapters.LimitedFragmentPagerAdapter
import com.tellavio.fakechat.fakenger.ads.AdMediationManager
import com.tellavio.fakechat.fakenger.ads.AnalyticsTracker
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.ads.PreferenceStore
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import com.tellavio.fakechat.fakenger.ads.TapTargetTutorial
import com.tellavio.fakechat.fakenger.dialogs.BaseDialogFragment
import com.tellavio.fakechat.fakenger.dialogs.ContactOptionsDialog
import com.tellavio.fakechat.fakenger.dialogs.MessageDialog
import com.tellavio.fakechat.fakenger.dialogs.ProFeaturesDialog
import com.tellavio.fakechat.fakenger.dialogs.ThemedDialogBuilder
import com.tellavio.fakechat.fakenger.fragments.ShareRateFragment as ActiveFragment
import com.tellavio.fakechat.fakenger.fragments.BlankFragment as CallsFragment
import com.tellavio.fakechat.fakenger.fragments.AppPromoFragment as GroupsFragment
import com.tellavio.fakechat.fakenger.fragments.ContactListFragment as MessagesFragment
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.ActivityLauncher
import com.tellavio.fakechat.fakenger.utils.AppInstallHelper
import com.tellavio.fakechat.fakenger.utils.BackPressHelper as BackPressHelperHolder
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.Logger
import com.tellavio.fakechat.fakenger.utils.UiUtils
import com.tellavio.fakechat.fakenger.views.CircleImageView
import com.tellavio.fakechat.fakenger.views.fam.FloatingActionsMenu
import com.tellavio.fakechat.fakenger.views.fam.FloatingMenuListener
import java.io.File
import java.util.Locale

/**
 * The activity implements all of these listener interfaces so it can pass itself as the callback.
 * Views, the tutorial overlay and the three dialog types all report back to its methods: onClick,
 * onTargetClick, onConfirm and onOptionSelected.
 */
class MainActivity : AdsActivity(),
    View.OnClickListener,
    View.OnLongClickListener,
    TapTargetTutorial.TapTargetListener,
    MessageDialog.ButtonListener,
    ProFeaturesDialog.Listener,
    ContactOptionsDialog.Listener {

    /**
     * True means the next back press only warns the user. After that warning it is false for 2000
     * ms, and a press during that window exits.
     */
    private var backPressArmed: Boolean = true
    /**
     * Set in onCreate from the stored tutorial preference and cleared once the create-contact
     * tutorial has been shown. showStartupDialogs reads it to decide whether the tutorial is still
     * due.
     */
    private var tutorialPending: Boolean = false

    /**
     * The three rating settings are applied only when attach returns a non-null rater.
     * AppRater.check still runs in every case.
     */
    private fun initAppRate() {
        val appRater = AppRater.getInstance().attach(this)
        appRater?.setLaunchTimes(10)
        appRater?.setDaysUntilPrompt(5)
        appRater?.setRemindInterval(2)
        AppRater.check(this)
    }

    /**
     * This depends on setupViewPager having already set the adapter, because the tabs are built
     * from the adapter's page titles. onCreate calls the two methods in that order.
     */
    private fun setupTabLayout() {
        val tabLayout = findViewById<TabLayout>(R.id.tlIndicator)
        val viewPager = findViewById<ViewPager>(R.id.vpMainViewPager)
        tabLayout.setupWithViewPager(viewPager)
    }

    /**
     * The adapter always receives all four fragments and titles, and pageCount limits how many
     * pages it exposes. In the new UI only the first page is reachable and the tab strip is
     * hidden. Otherwise SettingsManager's columnCount decides the page count, so a columnCount of
     * 2 exposes only the first two tabs.
     */
    private fun setupViewPager() {
        val fragmentManager = supportFragmentManager
        val fragments = tabFragments()
        val titles = tabTitles()
        val pagerAdapter = LimitedFragmentPagerAdapter(fragmentManager, fragments, titles, 1)
        val limitedFragmentPagerAdapter =
            if (SettingsManager.getInstance().isNewUi) {
                pagerAdapter.pageCount = 1
                findViewById<TabLayout>(R.id.tlIndicator).visibility = View.GONE
                pagerAdapter
            } else {
                findViewById<TabLayout>(R.id.tlIndicator).visibility = View.VISIBLE
                pagerAdapter.pageCount = SettingsManager.getInstance().columnCount
                pagerAdapter
            }

        val viewPager = findViewById<ViewPager>(R.id.vpMainViewPager)
        viewPager.adapter = limitedFragmentPagerAdapter

        // Only onPageSelected does anything. It keeps the bottom bar, floating buttons and ads in
        // step with whichever page the user lands on.
        val onPageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                updateBottomBar(position)
            }
        }
        findViewById<ViewPager>(R.id.vpMainViewPager).addOnPageChangeListener(onPageChangeListener)
    }

    /**
     * A changed app version takes priority and shows the changelog dialog with request code 102.
     * When that dialog confirms, onConfirm calls this method again, so the pending tutorial can
     * follow once updateVersionIfChanged no longer reports a change. The tutorial starts 200 ms
     * after it is posted.
     */
    private fun showStartupDialogs() {
        if (SettingsManager.getInstance().updateVersionIfChanged(applicationContext)) {
            val dialog = ProFeaturesDialog.newInstance(102, this)
            val fragmentManager = supportFragmentManager
            dialog.show(fragmentManager, "DIALOG_CHANGELOG")
        } else if (tutorialPending) {
            showCreateContactTutorial(200L)
        }
    }

    /**
     * This method is reached from the options menu. It does nothing unless ad mediation is
     * enabled. Choosing yes runs logScreenClick, and cancel simply closes the dialog.
     */
    private fun showInfoDialog() {
        val mediationManager = AdMediationManager.getInstance()
        if (mediationManager.isEnabled) {
            val builder = ThemedDialogBuilder(this@MainActivity)
            builder.setTitle(R.string.customize_info_title)
            builder.setMessage(R.string.customize_info_message)
            builder.setPositiveButton(
                R.string.const_yes,
                DialogInterface.OnClickListener { _, _ ->
                    logScreenClick()
                })
            builder.setNegativeButton(R.string.const_cancel, DialogInterface.OnClickListener { _, _ -> })
            builder.show()
        }
    }

    /**
     * Both avatars are reset to the default drawable first, so every path that fails leaves the
     * default showing. A saved picture replaces it only when storage permission is held and the
     * file exists and is larger than 50 bytes; a 30-byte file, for example, keeps the default. The
     * method returns true only when the picture was applied, and any exception is printed and
     * yields false.
     */
    private fun loadProfilePicture(): Boolean {
        var result = false
        try {
            findViewById<CircleImageView>(R.id.civProfilePic).setImageResource(R.drawable.bg_avatar_default)
            findViewById<CircleImageView>(R.id.civProfilePicNew).setImageResource(R.drawable.bg_avatar_default)
            if (PermissionManager.getInstance()
                    .hasStoragePermissions(applicationContext)
            ) {
                val imagePath =
                    ImageLoader.getFilePath(
                        "my_profile_pic.png", null,
                        ImageLoader.FileCategory.ImageType.PROFILE, false
                    )

                if (!TextUtils.isEmpty(imagePath)) {
                    val file = File(imagePath)
                    if (file.exists() && file.length() > 50L) {
                        findViewById<CircleImageView>(R.id.civProfilePic).setImageBitmap(null)
                        findViewById<CircleImageView>(R.id.civProfilePic).setImageURI(Uri.parse(imagePath))
                        findViewById<CircleImageView>(R.id.civProfilePicNew).setImageBitmap(null)
                        findViewById<CircleImageView>(R.id.civProfilePicNew).setImageURI(Uri.parse(imagePath))
                        result = true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Exactly one of the two header containers is visible at a time. Which one is chosen from
     * isNewUi, both at creation and when the settings screen returns.
     */
    private fun updateTopContainers() {
        if (SettingsManager.getInstance().isNewUi) {
            findViewById<RelativeLayout>(R.id.rlTopContainer).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rlSearchContainer).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.rlTopContainer).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlSearchContainer).visibility = View.VISIBLE
        }
    }

    /**
     * The interstitial is requested and then the click is reported to analytics under this
     * activity's simple class name.
     */
    private fun logScreenClick() {
        showInterstitial()
        AnalyticsTracker.getInstance().sendSupportVideoAnalytics2(
            MainActivity::class.java.simpleName,
            AnalyticsTracker.AnalyticsAction.CLICK
        )
    }

    /**
     * The support button and the floating actions menu are always shown or hidden together.
     */
    private fun setFabVisibility(visible: Boolean) {
        if (visible) {
            findViewById<FloatingActionButton>(R.id.fabSupport).visibility = View.VISIBLE
            findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).visibility = View.VISIBLE
        } else {
            findViewById<FloatingActionButton>(R.id.fabSupport).visibility = View.GONE
            findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).visibility = View.GONE
        }
    }

    /**
     * With storage permission, this starts a capture and toasts either the saved path or an
     * unknown-error message; the return value is true because the capture was started, not because
     * a file was produced. Without permission, a request with code 5004 is made only when
     * requestPermission is true. The permission result calls back with false, so a denial does not
     * lead straight into another request.
     */
    private fun pickFileOrRequestPermission(requestPermission: Boolean): Boolean {
        var result = false
        if (PermissionManager.getInstance()
                .hasStoragePermissions(applicationContext)
        ) {
            AppInstallHelper.captureActivity(this) { filePath ->
                if (!TextUtils.isEmpty(filePath)) {
                    Logger.showToast(
                        applicationContext, "${getString(R.string.button_apk_to_mp3_success)}: $filePath"
                    )
                } else {
                    Logger.showToast(applicationContext, getString(R.string.const_unknown_error))
                }
            }
            result = true
        } else if (requestPermission) {
            PermissionManager.getInstance()
                .requestStoragePermissions(this, "Permission Required", 5004)
        }
        return result
    }

    /**
     * A null view is skipped, so layouts that lack one of these ids do not break setup. Long
     * clicks go to onLongClick, which does not consume them.
     */
    private fun registerClickListener(resId: Int) {
        val view = findViewById<View>(resId)
        if (view != null) {
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }
    }

    /**
     * Clicks are ignored while the menu is collapsed. When it is expanded, the clicked id is
     * stored on the menu and the menu collapses. The stored ids are the ones onMenuButtonClicked
     * in setupFabMenu maps to actions.
     */
    private fun dispatchFabClick(viewId: Int) {
        if (findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu) != null) {
            val floatingActionsMenu = findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu)
            if (floatingActionsMenu.isExpanded) {
                findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).clickedButtonId = viewId
                findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).collapse()
            }
        }
    }

    /**
     * Ads are hidden first, and only the branches for tabs 1 to 3 turn them back on; an index
     * outside 0 to 3 leaves ads hidden and changes nothing else. Tab 0 shows the bottom buttons
     * and shows the floating buttons only in the classic UI.
     */
    private fun updateBottomBar(tabIndex: Int) {
        setAdsVisible(false)
        when (tabIndex) {
            0 -> {
                setBottomButtonVisibility(View.VISIBLE)
                if (SettingsManager.getInstance().isNewUi) {
                    setFabVisibility(false)
                } else {
                    setFabVisibility(true)
                }
            }
            1 -> {
                setAdsVisible(true)
                setFabVisibility(false)
                setBottomButtonVisibility(View.GONE)
                // The support-button overlay appears only while the shared tutorial's isShown flag
                // is true. The flag is cleared right after the overlay is shown, so it appears
                // once until something sets the flag again.
                if (TapTargetTutorial.getInstance().isShown) {
                    TapTargetTutorial.getInstance().showOverlay(
                        this,
                        findViewById<FloatingActionButton>(R.id.fabSupport),
                        getString(R.string.support_tooltip),
                        true,
                        48
                    )
                    TapTargetTutorial.getInstance().isShown = false
                }
            }
            2 -> {
                setAdsVisible(true)
                setFabVisibility(false)
                setBottomButtonVisibility(View.GONE)
            }
            3 -> {
                setAdsVisible(true)
                setFabVisibility(false)
                setBottomButtonVisibility(View.GONE)
            }
        }
    }

    /**
     * The order here must match tabFragments, because the adapter pairs titles and fragments by
     * index. updateBottomBar and currentScreenSource also treat index 0 as messages and 1 to 3 as
     * the other tabs. Titles are upper-cased using the default locale.
     */
    private fun tabTitles(): List<String> {
        val titles: MutableList<String> = ArrayList()
        titles.add(getString(R.string.messages).uppercase(Locale.getDefault()))
        titles.add(getString(R.string.active).uppercase(Locale.getDefault()))
        titles.add(getString(R.string.groups).uppercase(Locale.getDefault()))
        titles.add(getString(R.string.calls).uppercase(Locale.getDefault()))
        return titles
    }

    /**
     * Each fragment receives its tab's title string. The list order fixes the page index of each
     * tab.
     */
    private fun tabFragments(): List<Fragment> {
        val fragments = ArrayList<Fragment>()
        fragments.add(
            MessagesFragment.newInstance(
                getString(
                    R.string.messages
                )
            )
        )
        fragments.add(
            ActiveFragment.newInstance(
                getString(
                    R.string.active
                )
            )
        )
        fragments.add(
            GroupsFragment.newInstance(
                getString(
                    R.string.groups
                )
            )
        )
        fragments.add(
            CallsFragment.newInstance(
                getString(
                    R.string.calls
                )
            )
        )
        return fragments
    }

    /**
     * The current page index becomes an analytics screen source: page 2 gives STATUS's value, for
     * example. Page 0, any other index and any exception give "N/A".
     */
    private fun currentScreenSource(): String {
        var result: String
        val unknown = "N/A"
        try {
            result = when (findViewById<ViewPager>(R.id.vpMainViewPager).getCurrentItem()) {
                1 -> AnalyticsTracker.ScreenSource.CONTACTS.value
                2 -> AnalyticsTracker.ScreenSource.STATUS.value
                3 -> AnalyticsTracker.ScreenSource.CALL_LOG.value
                else -> unknown
            }
        } catch (e: Exception) {
            result = unknown
            e.printStackTrace()
        }
        return result
    }

    /**
     * The touch overlay is clickable only while the menu is expanded. A tap on it then reaches
     * onClick and collapses the menu; it starts out not clickable. The three menu buttons are
     * registered with this activity, so their clicks pass through dispatchFabClick before
     * onMenuButtonClicked runs the matching action.
     */
    private fun setupFabMenu() {
        findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).setOnFloatingActionsMenuUpdateListener(
            object : FloatingActionsMenu.FloatingActionsMenuUpdateListener {
                override fun onMenuExpanded() {
                    findViewById<RelativeLayout>(R.id.rlTouchOverlay).isClickable = true
                }

                override fun onMenuCollapsed() {
                    findViewById<RelativeLayout>(R.id.rlTouchOverlay).isClickable = false
                }
            })
        findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).setFloatingMenuListener(
            object : FloatingMenuListener {
                override fun onMenuButtonClicked(clickedButtonId: Int) {
                    when (clickedButtonId) {
                        R.id.fabCreateAccount -> {
                            openAddContact()
                        }
                        R.id.fabCreateGroup -> {
                            openAddGroup()
                        }
                        R.id.fabGetContact -> {
                            launchContactPicker(true, false)
                        }
                    }
                }
            })
        findViewById<FloatingActionButton>(R.id.fabSupport).setOnClickListener(this@MainActivity)
        registerClickListener(R.id.fabCreateAccount)
        registerClickListener(R.id.fabCreateGroup)
        registerClickListener(R.id.fabGetContact)
        findViewById<RelativeLayout>(R.id.rlTouchOverlay).setOnClickListener(this@MainActivity)
        findViewById<RelativeLayout>(R.id.rlTouchOverlay).isClickable = false
    }

    /**
     * Every header and bottom-bar control reports to onClick. The saved profile picture is loaded
     * here, and the floating buttons are made visible only in the classic UI.
     */
    private fun setupClickListeners() {
        findViewById<CircleImageView>(R.id.civProfilePic).setOnClickListener(this)
        findViewById<CircleImageView>(R.id.civProfilePicNew).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlSettings).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlGroup).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlCamera).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlGamePad).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlChat).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlPeople).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlDiscover).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlCameraContainer)
            .setOnClickListener(this@MainActivity)
        findViewById<ImageView>(R.id.ivCompose).setOnClickListener(this)

        loadProfilePicture()
        if (!SettingsManager.getInstance().isNewUi) {
            setFabVisibility(true)
        }
    }

    /**
     * This is reached both from the floating menu and from the contact options dialog.
     */
    private fun openAddContact() {
        startActivity(Intent(this, AddContactActivity::class.java))
    }

    private fun openAddGroup() {
        startActivity(Intent(this, AddGroupActivity::class.java))
    }

    /**
     * The dialog uses request code 1 and reports the user's choice back through onOptionSelected.
     */
    private fun showAddOptionsDialog() {
        val dialog = ContactOptionsDialog.newInstance(1, this)
        val fragmentManager = supportFragmentManager
        dialog.show(
            fragmentManager,
            ContactOptionsDialog::class.java.simpleName
        )
    }

    /**
     * Both containers are hidden first, and then only the one matching the current UI mode gets
     * the requested visibility. The container for the other mode therefore always stays GONE.
     */
    fun setBottomButtonVisibility(visibility: Int) {
        findViewById<RelativeLayout>(R.id.rlBottomButtonContainer).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlBottomButtonContainerNew).visibility = View.GONE
        if (SettingsManager.getInstance().isNewUi) {
            findViewById<RelativeLayout>(R.id.rlBottomButtonContainerNew).visibility = visibility
        } else {
            findViewById<RelativeLayout>(R.id.rlBottomButtonContainer).visibility = visibility
        }
    }

    /**
     * Counts up to 9 are shown as digits and anything larger as "9+": 5 shows "5" and 12 shows
     * "9+". A count of 0 hides the badge and resets its text to "0". A negative count passes the
     * first check and is displayed as that number.
     */
    fun setUnreadCount(unreadCount: Int) {
        val countText = if (unreadCount <= 9) Integer.toString(unreadCount) else "9+"
        if (unreadCount == 0) {
            findViewById<TextView>(R.id.tvUnreadCount).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tvUnreadCount).text = "0"
            return
        }
        findViewById<TextView>(R.id.tvUnreadCount).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvUnreadCount).text = countText
    }

    /**
     * The people badge follows the same rules as setUnreadCount: digits up to 9, "9+" above,
     * hidden with text "0" when the count is zero.
     */
    fun setUnreadPeopleCount(unreadCount: Int) {
        val countText = if (unreadCount <= 9) Integer.toString(unreadCount) else "9+"
        if (unreadCount == 0) {
            findViewById<TextView>(R.id.tvUnreadPeopleCount).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tvUnreadPeopleCount).text = "0"
            return
        }
        findViewById<TextView>(R.id.tvUnreadPeopleCount).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvUnreadPeopleCount).text = countText
    }

    /**
     * Code 6007 is the return from the settings screen, and 6010 is the contact picker's result.
     * Any other request code is ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 6007) {
            if (resultCode == RESULT_OK) {
                // The theme changed in settings: start again so it applies, as the menu toggle does
                finish()
                startActivity(intent)
                return
            }
            // For any result other than RESULT_OK, the current activity reapplies the settings in
            // place: header, profile picture, page count and tab visibility. If the pager has no
            // adapter of the expected type, for example because setupViewPager failed in onCreate,
            // the pager is built now instead.
            try {
                updateTopContainers()
                loadProfilePicture()
                val viewPager = findViewById<ViewPager>(R.id.vpMainViewPager)
                if (viewPager.adapter is LimitedFragmentPagerAdapter) {
                    if (SettingsManager.getInstance().isNewUi) {
                        val viewPager2 = findViewById<ViewPager>(R.id.vpMainViewPager)
                        (viewPager2.adapter as LimitedFragmentPagerAdapter).pageCount = 1
                        findViewById<TabLayout>(R.id.tlIndicator).visibility = View.GONE
                        // Only the new-UI branch hides the floating buttons. In the classic UI,
                        // the updateBottomBar call below shows them again when page 0 is current.
                        setFabVisibility(false)
                    } else {
                        val viewPager2 = findViewById<ViewPager>(R.id.vpMainViewPager)
                        (viewPager2.adapter as LimitedFragmentPagerAdapter).pageCount =
                            SettingsManager.getInstance().columnCount
                        findViewById<TabLayout>(R.id.tlIndicator).visibility = View.VISIBLE
                    }
                    val viewPager3 = findViewById<ViewPager>(R.id.vpMainViewPager)
                    (viewPager3.adapter as LimitedFragmentPagerAdapter).refresh()
                    val viewPager4 = findViewById<ViewPager>(R.id.vpMainViewPager)
                    // After the refresh, the bottom bar, floating buttons and ads are synced
                    // explicitly with whatever page is current.
                    updateBottomBar(viewPager4.currentItem)
                } else {
                    setupViewPager()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (requestCode == 6010) {
            if (data != null) {
                var cursor: Cursor? = null
                try {
                    val uriData = data.data
                    if (uriData != null) {
                        // The picked contact is read through the returned Uri, and only the first
                        // row is used.
                        cursor = contentResolver.query(uriData, null, null, null, null)
                        if (cursor != null && cursor.moveToFirst()) {
                            val contactId =
                                cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                            val contactDisplayName =
                                cursor.getString(cursor.getColumnIndex("display_name"))
                            // The phone number is looked up with separate queries in
                            // getContactPhone. It may come back null or empty, and it is stored as
                            // the contact's username.
                            val contactPhone: String? = getContactPhone(uriData)
                            var filePath = ""

                            // The photo is read from the contact's id. When the contact has no
                            // photo, the stream is null and filePath stays empty. A failure while
                            // saving is caught here, so the contact is still inserted, just
                            // without a picture.
                            try {
                                val inputStream =
                                    ContactsContract.Contacts.openContactPhotoInputStream(
                                        contentResolver,
                                        ContentUris.withAppendedId(
                                            ContactsContract.Contacts.CONTENT_URI,
                                            contactId
                                        )
                                    )
                                inputStream?.use {
                                    val path = ImageLoader.saveImageStream(
                                        it,
                                        null,
                                        ImageLoader.FileCategory.ImageType.PROFILE
                                    )
                                    if (path != null) {
                                        filePath = path
                                    }
                                }
                            } catch (e2: Exception) {
                                e2.printStackTrace()
                            }

                            // The imported contact is always marked active now. The cursor is
                            // closed in the finally block whether or not the insert succeeds.
                            val contactEntity = ContactEntity()
                            contactEntity.name = contactDisplayName
                            contactEntity.profilePic = filePath
                            contactEntity.username = contactPhone
                            contactEntity.activeStatus = ContactEntity.ActiveStatus.ACTIVE_NOW

                            AppDatabase2.insertContact(applicationContext, contactEntity)
                        }
                    }
                } catch (e1: Exception) {
                    e1.printStackTrace()
                } finally {
                    cursor?.close()
                }
            }
        }
    }

    /**
     * BackPressHelper gets the first chance to handle a press; when it does, the activity stays
     * armed. Otherwise the activity disarms, re-arms after 2000 ms and shows a toast. Example: a
     * press at 0 s shows the toast, a press at 1.5 s exits, and a press at 3 s would show the
     * toast again.
     */
    public override fun onBackPressed() {
        if (backPressArmed) {
            if (BackPressHelperHolder.handleBackPress(this)) {
                return
            }
            backPressArmed = false
            window.decorView.postDelayed({ backPressArmed = true }, 2000)
            Toast.makeText(applicationContext, getString(R.string.message_back_to_exit), Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * A null view gives a null id, which matches no branch. The profile picture and the support
     * button open the options popup anchored on themselves. The other profile picture, settings
     * and discover all open settings. Group and people open the status editor, and both camera
     * views open the help dialog.
     */
    override fun onClick(view: View?) {
        val id = view?.id
        if (id == R.id.fabGetContact || id == R.id.fabCreateGroup || id == R.id.fabCreateAccount) {
            dispatchFabClick(view!!.id)
        } else if (id == R.id.rlChat) {
            showAddOptionsDialog()
        } else if (id == R.id.rlTouchOverlay) {
            findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).collapse()
        } else if (id == R.id.civProfilePic || id == R.id.fabSupport) {
            showPopupMenu(view)
        } else if (id == R.id.civProfilePicNew) {
            ActivityLauncher.openSettings(this)
        } else if (id == R.id.rlSettings || id == R.id.rlDiscover) {
            ActivityLauncher.openSettings(this)
        } else if (id == R.id.rlGroup || id == R.id.rlPeople) {
            ActivityLauncher.openEditStatus(this, null)
        } else if (id == R.id.rlCamera || id == R.id.rlCameraContainer) {
            showHelpDialog()
        }
    }

    /**
     * Icons are hidden from submenus in dark mode and forced visible otherwise. The upgrade item's
     * title gets a colour span, and the dark-mode item's check mark mirrors the current setting.
     * Each of these steps is wrapped in a try block, so a menu that lacks an item still opens.
     */
    private fun showPopupMenu(view: View?) {
        val menuBuilder = MenuBuilder(this)
        MenuInflater(this).inflate(R.menu.menu_action_options, menuBuilder)
        val menuPopupHelper = MenuPopupHelper(this, menuBuilder, view!!)
        if (SettingsManager.getInstance().isDarkMode) {
            UiUtils.hideSubMenuIcons(applicationContext, menuBuilder)
        } else {
            menuPopupHelper.setForceShowIcon(true)
        }
        try {
            val upgradeItem = menuBuilder.findItem(R.id.optProUpgrade)
            menuBuilder.findItem(R.id.optWatchVideo)
            val spannableString = SpannableString(getString(R.string.button_upgrade_title))
            spannableString.setSpan(ForegroundColorSpan(-0x10000), 0, spannableString.length, 0)
            upgradeItem.title = spannableString
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            menuBuilder.findItem(R.id.optDarkMode).isChecked =
                SettingsManager.getInstance().isDarkMode
        } catch (exception: Exception) {
        }
        // Handled items return true. Any id not listed returns false, so the menu system can
        // process it further.
        menuBuilder.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menuBuilder: MenuBuilder, menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.optDarkMode -> {
                        // The setting is flipped, and then the activity restarts itself with its
                        // own intent so the new theme takes effect.
                        SettingsManager.getInstance().isDarkMode =
                            !SettingsManager.getInstance().isDarkMode
                        finish()
                        this@MainActivity.startActivity(this@MainActivity.intent)
                    }
                    R.id.optFollow -> {
                        showHelpDialog()
                    }
                    R.id.optProUpgrade -> {
                        showUpgradeDialog(false)
                    }
                    R.id.optRateThisApp -> {
                        AppInstallHelper.openOwnMarketPage(this@MainActivity)
                        AnalyticsTracker.getInstance()
                            .sendRateAnalytics2(MainActivity::class.java.simpleName)
                    }
                    R.id.optSettings -> {
                        ActivityLauncher.openSettings(this@MainActivity)
                    }
                    R.id.optShare -> {
                        AppInstallHelper.shareApp(this@MainActivity)
                        AnalyticsTracker.getInstance().sendAppShareAnalytics2(
                            AnalyticsTracker.SharePlatform.SHARE_INTENT
                        )
                    }
                    // This item captures the screen and then sends the file to the share screen
                    // via pickProfilePicture, asking for storage permission if it is missing.
                    R.id.optShareScreen -> {
                        pickProfilePicture(true)
                    }
                    R.id.optTakeSnapshot -> {
                        pickFileOrRequestPermission(true)
                    }
                    R.id.optWatchVideo -> {
                        showInfoDialog()
                    }
                    else -> {
                        return false
                    }
                }
                return true
            }

            override fun onMenuModeChange(menuBuilder: MenuBuilder) {}
        })
        menuPopupHelper.show()
    }

    /**
     * Ad mediation is initialised before the layout is set. The layout must be set before any
     * setup step calls findViewById. Each setup step runs in its own try block, so one failure
     * does not skip the later steps. A failed pager setup is rebuilt later, when settings return
     * through onActivityResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdMediationManager.getInstance().initFromActivity(this)
        setContentView(R.layout.activity_main)
        // The tutorial is pending until the "TUTORIAL_CREATE_CONTACT" flag has been enabled.
        // showCreateContactTutorial sets that flag once the tutorial is shown.
        tutorialPending = !PreferenceStore.getInstance().isClassEnabled(
            applicationContext,
            "TUTORIAL_CREATE_CONTACT"
        )
        setupClickListeners()
        updateTopContainers()
        setBottomButtonVisibility(View.VISIBLE)
        try {
            setupViewPager()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            setupTabLayout()
        } catch (e2: Exception) {
            e2.printStackTrace()
        }
        try {
            setupFabMenu()
        } catch (e3: Exception) {
            e3.printStackTrace()
        }
        try {
            initAppRate()
        } catch (e4: Exception) {
            e4.printStackTrace()
        }
        showStartupDialogs()
        setAdsVisible(false)
    }

    /**
     * Returning false leaves long presses unconsumed, so they fall through to the view's normal
     * handling.
     */
    override fun onLongClick(view: View): Boolean {
        return false
    }

    /**
     * The grant results are not read here. Each code re-enters its original method with
     * requestIfMissing false, and that method checks permission again without asking twice.
     * Example: after 5013 (contacts granted but no storage), launchContactPicker(false, true)
     * requests storage with 5010. Once 5010 returns, launchContactPicker(false, false) opens the
     * picker.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5004) {
            pickFileOrRequestPermission(false)
        } else if (requestCode != 5005) {
            if (requestCode == 5010) {
                launchContactPicker(false, false)
            } else if (requestCode == 5013) {
                launchContactPicker(false, true)
            }
        } else {
            pickProfilePicture(false)
        }
    }

    /**
     * Tutorial targets are compared by identity. A click on the story tutorial's target, group or
     * people, is turned into a click on rlGroup, which onClick sends to the status editor. Any
     * other target, such as rlChat from the contact tutorial, opens the add-options dialog.
     */
    override fun onTargetClick(view: View) {
        if (view === findViewById<View>(R.id.rlGroup) || view === findViewById<View>(R.id.rlPeople)) {
            findViewById<RelativeLayout>(R.id.rlGroup).performClick()
        } else {
            showAddOptionsDialog()
        }
    }

    /**
     * A successful capture is sent to the share screen, and a null or empty path is dropped
     * without any message. A missing permission is requested with code 5005, but only when
     * requestPermission is true.
     */
    private fun pickProfilePicture(requestPermission: Boolean) {
        if (PermissionManager.getInstance().hasStoragePermissions(applicationContext)) {
            AppInstallHelper.captureActivity(this) { filePath ->
                if (filePath != null && !TextUtils.isEmpty(filePath)) {
                    shareContent(filePath)
                }
            }
        } else if (requestPermission) {
            PermissionManager.getInstance()
                .requestStoragePermissions(this, "Permission Required", 5005)
        }
    }

    /**
     * The preference flag is saved and tutorialPending is cleared only after showTutorial returns
     * without throwing. If it throws, the tutorial stays pending for the next launch. The shared
     * isShown flag is cleared after showing.
     */
    private fun showCreateContactTutorial(delay: Long) {
        try {
            findViewById<RelativeLayout>(R.id.rlChat).postDelayed({
                try {
                    TapTargetTutorial.getInstance().showTutorial(
                        this@MainActivity,
                        findViewById<RelativeLayout>(R.id.rlChat),
                        this@MainActivity.getString(R.string.message_create_contact),
                        "",
                        true,
                        false,
                        false,
                        40,
                        this
                    )
                    TapTargetTutorial.getInstance().isShown = false
                    PreferenceStore.getInstance().setClassEnabled(
                        applicationContext,
                        "TUTORIAL_CREATE_CONTACT",
                        true
                    )
                    tutorialPending = false
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Contacts permission is always required, and storage permission is also required when
     * requireStorage is true. A missing storage permission is requested with 5010 whatever
     * requestIfMissing says; missing contacts permission is requested with 5013 only when
     * requestIfMissing is true. Both pick intents use result code 6010, which onActivityResult
     * handles.
     */
    private fun launchContactPicker(requestIfMissing: Boolean, requireStorage: Boolean) {
        try {
            if (PermissionManager.getInstance()
                    .hasContactsPermission(applicationContext)
            ) {
                if (!requireStorage || PermissionManager.getInstance()
                        .hasStoragePermissions(applicationContext)
                ) {
                    startActivityForResult(
                        Intent(
                            "android.intent.action.PICK",
                            ContactsContract.Contacts.CONTENT_URI
                        ), 6010
                    )
                } else {
                    PermissionManager.getInstance()
                        .requestStoragePermissions(this, "", 5010)
                }
            } else if (requestIfMissing) {
                PermissionManager.getInstance()
                    .requestContactsPermission(this, "", 5013)
            }
        } catch (e: ActivityNotFoundException) {
            // If no activity handles the contacts Uri, the picker is retried with only a
            // contact-directory MIME type. If that also fails, a toast reports that no contacts
            // app was found.
            try {
                val intent = Intent("android.intent.action.PICK")
                intent.setType("vnd.android.cursor.dir/contact")
                startActivityForResult(intent, 6010)
            } catch (e6: Exception) {
                Logger.showToast(
                    applicationContext,
                    getString(R.string.message_no_contacts_app)
                )
            }
            e.printStackTrace()
        } catch (e2: Exception) {
            e2.printStackTrace()
        }
    }

    /**
     * The share screen is told which tab was current, using the same mapping as
     * currentScreenSource, which gives "N/A" for page 0.
     */
    private fun shareContent(filePath: String?) {
        ShareActivity.share(
            this,
            filePath,
            currentScreenSource()
        )
    }

    // Looks up the contact's mobile number (data2 = 2); null when a query returns no cursor
    private fun getContactPhone(uri: Uri): String? {
        // Despite its name, this variable holds the phone string to return. Any exception falls
        // through to the final return: it returns "" if thrown before a number is read, or the
        // number if thrown after. If the first query has no rows, the phone lookup runs with an
        // empty contact id, matches nothing, and "" is returned.
        var cursor: String = ""
        try {
            val query = contentResolver.query(uri, arrayOf("_id"), null, null, null)
            if (query != null) {
                var contactId: String = ""
                if (query.moveToFirst()) {
                    contactId = query.getString(query.getColumnIndex("_id"))
                }
                query.close()
                // Only the first matching phone row is used.
                val contactCursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf("data1"),
                    "contact_id = ? AND data2 = 2",
                    arrayOf<String?>(contactId),
                    null
                )
                if (contactCursor != null) {
                    if (contactCursor.moveToFirst()) {
                        cursor =
                            contactCursor.getString(contactCursor.getColumnIndex("data1"))
                    }
                    contactCursor.close()
                    return cursor
                }
            }
            return null
        } catch (e: Exception) {
        }
        return cursor
    }

    /**
     * The target is the people view in the new UI and the group view in the classic one. Clicking
     * it goes through onTargetClick to the status editor. isShown is cleared after showing, as
     * with the contact tutorial.
     */
    fun showStoryTutorial(delay: Long) {
        try {
            val target = if (SettingsManager.getInstance().isNewUi) {
                findViewById<RelativeLayout>(R.id.rlPeople)
            } else {
                findViewById<RelativeLayout>(R.id.rlGroup)
            }
            // Kept before the delay, so a contact list emitted meanwhile does not show it twice.
            PreferenceStore.getInstance()
                .setClassEnabled(applicationContext, "TUTORIAL_CREATE_STORY", true)
            target.postDelayed({
                try {
                    TapTargetTutorial.getInstance().showTutorial(
                        this@MainActivity,
                        target,
                        this@MainActivity.getString(R.string.start_story_tutorial),
                        "",
                        true,
                        false,
                        false,
                        40,
                        this
                    )
                    TapTargetTutorial.getInstance().isShown = false
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Outer-circle taps, cancels and long clicks on the tutorial overlay are ignored; only
     * onTargetClick reacts.
     */
    override fun onOuterCircleClick(view: View?) {}

    override fun onTargetCancel(view: View?) {}

    override fun onTargetLongClick(view: View?) {}

    /**
     * Code 101 reports an upgrade click only for a positive result. Code 102 is the changelog, and
     * confirming it re-runs showStartupDialogs so a pending tutorial can appear next. Other codes
     * do nothing.
     */
    override fun onConfirm(requestCode: Int, result: Int) {
        if (requestCode == 101) {
            if (result == BaseDialogFragment.Companion.getPositiveResult()) {
                AnalyticsTracker.getInstance().sendNoAdsUpgradeAnalytics2(AnalyticsTracker.AnalyticsAction.CLICK)
            }
        } else if (requestCode == 102) {
            showStartupDialogs()
        }
    }

    /**
     * These three options mirror the floating menu's actions. Importing from the device asks for
     * contacts permission if it is missing.
     */
    override fun onOptionSelected(option: ContactOptionsDialog.Companion.Option) {
        when (option) {
            ContactOptionsDialog.Companion.Option.OPTION_CREATE_CONTACT -> {
                openAddContact()
            }
            ContactOptionsDialog.Companion.Option.OPTION_CREATE_GROUP -> {
                openAddGroup()
            }
            ContactOptionsDialog.Companion.Option.OPTION_GET_CONTACT -> {
                launchContactPicker(true, false)
            }
            else -> {}
        }
    }

    companion object
}
