/*
 * Screen for creating a new contact, or for editing one passed in through the "CONTACT" intent
 * extra: name, about and status text, gender, online state, profile picture and color. onCreate
 * registers listeners and then either fills the fields from the passed contact or writes default
 * values. saveContact copies the fields into the entity, inserts or updates it through
 * AppDatabase2 and returns it as the activity result. Picture files picked here are tracked so
 * that picks that end up unused are deleted. A first-run flag read from PreferenceStore drives
 * tutorial tooltips and changes how back and save behave until it is cleared.
 */
package com.tellavio.fakechat.fakenger

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import com.tellavio.fakechat.fakenger.ads.AnalyticsTracker
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.ads.PreferenceStore
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import com.tellavio.fakechat.fakenger.ads.TapTargetTutorial
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utility_activities.ProfileImagePickerActivity
import com.tellavio.fakechat.fakenger.utils.ActivityLauncher
import com.tellavio.fakechat.fakenger.utils.AdManager
import com.tellavio.fakechat.fakenger.utils.AppInstallHelper
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.Logger
import kotlinx.android.synthetic.main.activity_create_user.*

class AddContactActivity : AdsActivity(), View.OnClickListener, TapTargetTutorial.TapTargetListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, ColorPickerDialogListener{

    // Non-null only when editing. saveContact uses it to choose update over insert, and writes the
    // new values into this same object.
    private var contact: ContactEntity? = null
    // True while this screen is not yet marked in PreferenceStore. The first back press clears it.
    private var showFirstRunHint = false
    // Set on the first save attempt so the interstitial is tried only once; later taps go straight
    // to saving.
    private var saveRequested = false

    // initViews replaces this before it is used. The contact's color or a picker choice can
    // replace it later.
    private var selectedColor = Color.BLUE

    // Only ever assigned from picker results. It holds the last file picked on this screen so the
    // next pick can delete it.
    private var previousProfilePic: String? = null
    // Picture shown now, and saved with the contact. While it is null or empty, the gender buttons
    // swap the placeholder drawable.
    private var profilePicPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setAdsEnabled(false)

        showFirstRunHint = !PreferenceStore.getInstance().isClassEnabled(applicationContext, AddContactActivity::class.java.simpleName)

        setContentView(R.layout.activity_create_user)

        if (intent != null && intent.hasExtra("CONTACT")) {
            contact = intent.getParcelableExtra<ContactEntity>("CONTACT")

        }
        // Listeners and the default color must be in place first. Checking rbMale, rbFemale or
        // cbOnline below fires the handlers registered there.
        initViews()

        if (contact != null) {
            fillFromContact()
        } else {

            // The fields start empty, so append just sets the defaults. Checking rbMale fires the
            // gender listener, which shows the male placeholder because no picture is set.
            etName.append("User")
            etAbout.append(getString(R.string.init_about_val))
            etStatus.append(getString(R.string.init_status_val))
            rbMale.isChecked = true

        }

        // Runs after both branches, so the swatch shows either the default color or the contact's
        // color.
        colorView.setBackgroundColor(selectedColor)

        if (showFirstRunHint) showProfilePicHint()

    }

    // postDelayed runs the block later on the UI thread. The outer try cannot catch exceptions
    // thrown at that point, so the block has its own try.
    private fun showSaveTooltip(delay: Long){
        try {
            tvSave.postDelayed({
                try{
                    if (tvSave != null) {
                        TapTargetTutorial.getInstance().showTutorial(
                                this, tvSave, getString(R.string.tooltip_create_first_contact), "", true, true, false, this
                        )
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Called with false from onRequestPermissionsResult, so a denial does not trigger another
    // request. Code 6004 is matched in onActivityResult; code 5001 is matched in
    // onRequestPermissionsResult.
    private fun checkStoragePermission(requestPermission: Boolean){
        if (PermissionManager.getInstance().hasStoragePermissions(applicationContext)) {
            ActivityLauncher.openProfileImagePicker(this, 6004)
        } else if (requestPermission) {
            PermissionManager.getInstance().requestStoragePermissions(this, "Permission Required", 5001)
        }
    }

    // The chosen color comes back through onColorSelected, because this activity is the dialog's
    // listener.
    private fun showColorPicker() {
        val builder: ColorPickerDialog.Builder = ColorPickerDialog.newBuilder()
        builder.setColor(selectedColor)
        builder.setShowAlphaSlider(false)
        builder.show(this)
    }

    private fun initViews() {
        rlImageContainer.setOnClickListener(this)
        ibBack.setOnClickListener(this)
        tvSave.setOnClickListener(this)
        tvSave2.setOnClickListener(this)
        findViewById<View>(R.id.colorView).setOnClickListener(this)
        civProfilePic.setOnClickListener(this)
        tvInstallWhatsFun.setOnClickListener(this)

        rgGender.setOnCheckedChangeListener(this)
        cbOnline.setOnCheckedChangeListener(this)

        // Hides the install promotion when the advertised package is already on the device.
        if(AppInstallHelper.isAppInstalled(applicationContext, "com.applylabs.whatsmock.free")){
            tvInstallWhatsFun.visibility = View.GONE
        }

        // This default is set before fillFromContact runs in onCreate, so a contact's own color
        // replaces it rather than the other way round.
        selectedColor = ContextCompat.getColor(applicationContext, R.color.colorBlue)
    }

    private fun fillFromContact() {

        // The fields are still empty here, so appending sets them. An empty name falls back to
        // "User", and a null bio or nickname falls back to the default strings.
        tvCreateUser.text = getString(R.string.heading_edit)

        if (!TextUtils.isEmpty(contact?.name))
            etName.append(contact?.name)
        else
            etName.append("User")

        etAbout.append(contact?.bio ?: getString(R.string.init_about_val))
        etStatus.append(contact?.nickname ?: getString(R.string.init_status_val))

        // Turning cbOnline on fires the switch listener, which overwrites etActiveStatus with the
        // default online text. The stored statusText is applied afterwards, so it wins.
        cbOnline.isChecked = contact?.activeStatus == ContactEntity.ActiveStatus.ACTIVE_NOW
        val activeStatusText = contact?.statusText
        if (!TextUtils.isEmpty(activeStatusText)) {
            etActiveStatus.text.clear()
            etActiveStatus.append(activeStatusText)
        }


        // A null isMale counts as female.
        val isMale = contact?.isMale == true
        if (isMale) {
            rbMale.isChecked = true
        } else {
            rbFemale.isChecked = true
        }


        profilePicPath = contact?.profilePic
        // Uses the male drawable as fallback. The gender listener will not replace it, because
        // profilePicPath may be non-empty.
        ImageLoader.loadImage(profilePicPath, null, ImageLoader.FileCategory.ImageType.PROFILE, R.drawable.male, civProfilePic, true)


        // A null contact color keeps the blue default.
        selectedColor = contact?.color ?: ContextCompat.getColor(applicationContext, R.color.colorBlue)

    }



    // post defers until the picture view is attached, so the tooltip can target it.
    private fun showProfilePicHint(){
        try {
            civProfilePic.post {
                try {

                    if (civProfilePic != null) {
                        TapTargetTutorial.getInstance().showTutorial(
                                this, findViewById<View>(R.id.civProfilePic), getString(R.string.tooltip_profile_picture), "", true, false, false, this
                        )
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    // When the name is empty, returns false before changing anything, so the caller keeps the
    // screen open.
    private fun saveContact(): Boolean {
        if (TextUtils.isEmpty(etName.text)){
            Logger.showToast(applicationContext, getString(R.string.msg_enter_contact_name))
            return false
        }

        // Read before the fields are written, because when editing, contactEntity is the same
        // object as contact.
        val oldProfilePic = contact?.profilePic
        val contactEntity = contact ?: ContactEntity()

        // lastSeen is refreshed on every save, for new and edited contacts alike.
        contactEntity.lastSeen = System.currentTimeMillis()

        contactEntity.name = etName.text.toString()
        contactEntity.isMale = rbMale.isChecked
        contactEntity.profilePic = profilePicPath

        contactEntity.activeStatus = if (cbOnline.isChecked) ContactEntity.ActiveStatus.ACTIVE_NOW else ContactEntity.ActiveStatus.NONE
        contactEntity.statusText = etActiveStatus.text.toString()
        contactEntity.nickname = etStatus.text.toString()
        contactEntity.bio = etAbout.text.toString()

        // The chosen color is also stored as the global chat colour setting.
        SettingsManager.getInstance().setChatColor(selectedColor)
        contactEntity.color = selectedColor

        // Checks the original field, not contactEntity, which is never null.
        if (this.contact == null) {
            AppDatabase2.insertContact(applicationContext, contactEntity)
        } else {
            AppDatabase2.updateContact(applicationContext, contactEntity)
        }

        // the replaced picture is no longer referenced by the contact
        if (oldProfilePic != null && oldProfilePic != profilePicPath) {
            ImageLoader.deleteImage(oldProfilePic, ImageLoader.FileCategory.ImageType.PROFILE);
        }

        // The caller gets the saved entity back under the same "CONTACT" key used to open this
        // screen.
        val i = Intent()
        i.putExtra("CONTACT", contactEntity)
        setResult(RESULT_OK, i)

        return true
    }


    override fun onColorSelected(dialogId: Int, color: Int) {
        selectedColor = color
        findViewById<View>(R.id.colorView).setBackgroundColor(selectedColor)

    }
    override fun onDialogDismissed(dialogId: Int) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 6004 && resultCode == Activity.RESULT_OK) {

            // A missing extra gives null. That clears profilePicPath and leaves the placeholder
            // showing.
            val picName = if (data != null && data.hasExtra(ProfileImagePickerActivity.imageNameKey)) data.getStringExtra(ProfileImagePickerActivity.imageNameKey) else null

            ImageLoader.loadImage(
                    picName, null, ImageLoader.FileCategory.ImageType.PROFILE, R.drawable.male, civProfilePic, true)

            profilePicPath = picName
            // an earlier pick that was never saved is discarded
            ImageLoader.deleteImage(previousProfilePic, ImageLoader.FileCategory.ImageType.PROFILE)
            // For example, picking file a and then file b deletes a when b arrives, and b becomes
            // the file the next pick will delete. On the first pick, null is passed to
            // deleteImage.
            previousProfilePic = picName
        }
    }

    override fun onBackPressed() {

        try {
            // While the first-run hint is active, the first back shows the save tooltip and marks
            // this screen in preferences instead of leaving; the next back leaves.
            if (showFirstRunHint) {
                showSaveTooltip(0)
                if (showFirstRunHint) {
                    PreferenceStore.getInstance().setClassEnabled(applicationContext, AddContactActivity::class.java.simpleName, true)
                    showFirstRunHint = false
                }
                return
            }

            // a picked picture that the contact does not use is discarded
            if (profilePicPath != null && contact?.profilePic != profilePicPath) {
                ImageLoader.deleteImage(profilePicPath, ImageLoader.FileCategory.ImageType.PROFILE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached when the hint is off, including after an exception in the cleanup above.
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Checks again without requesting. If permission was granted, the picker opens; otherwise
        // nothing happens.
        if (requestCode == 5001){
            checkStoragePermission(false)
        }
    }

    override fun onCheckedChanged(radioGroup: RadioGroup, i: Int) {
        // Only swaps the placeholder; a chosen picture stays regardless of gender.
        if (radioGroup == rgGender && TextUtils.isEmpty(profilePicPath)) {
            if (rbMale.isChecked) {
                civProfilePic.setImageResource(R.drawable.male)
            } else {
                civProfilePic.setImageResource(R.drawable.female)
            }
        }
    }

    override fun onClick(v: View) {
        // Hides the keyboard before any action, including navigation away.
        CommonUtils.hideKeyboard(this, v)
        when (v.id) {
            R.id.ibBack -> onBackPressed()
            R.id.tvSave, R.id.tvSave2 -> {
                // the first save attempt may show an ad instead of saving
                var showedAd = false
                // While the hint is active the ad is skipped. Otherwise only the first tap tries
                // it, and if an ad is shown that tap does not save, so the user must tap again.
                if (!showFirstRunHint && !saveRequested) {
                    saveRequested = true

                    showedAd = AdManager.tryInterstitial(this)
                }
                // If saveContact returns false (empty name), the screen stays open and the
                // first-run flag is left as it is.
                if (!showedAd) if (saveContact()) {
                    if (showFirstRunHint) {
                        PreferenceStore.getInstance().setClassEnabled(applicationContext, AddContactActivity::class.java.simpleName, true)
                        AnalyticsTracker.getInstance().sendCreateFirstContactAnalytics2(false)
                    }
                    finish()
                }
            }
            // Opens the picker when storage permission is already held; otherwise asks for it.
            R.id.rlImageContainer, R.id.civProfilePic -> checkStoragePermission(true)
            R.id.colorView -> showColorPicker()

            R.id.tvInstallWhatsFun -> {
                AppInstallHelper.openMarketPage(this, "com.applylabs.whatsmock.free")
                AnalyticsTracker.getInstance().sendSponsoredInstallsAnalytics2(getString(R.string.install_whatsfun), AnalyticsTracker.AnalyticsAction.CLICK)
            }
        }
    }

    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        // Any toggle replaces whatever status text was typed with the default online or offline
        // text.
        etActiveStatus.text.clear()
        if (checked){
            etActiveStatus.text.append(getString(R.string.init_active_status_val_online))
            onlineIndicator.visibility = View.VISIBLE
        } else {
            etActiveStatus.text.append(getString(R.string.init_active_status_val_offline))
            onlineIndicator.visibility = View.GONE
        }
        etActiveStatus.requestFocus()

    }

    override fun onTargetClick(view: View) {
        try {
            // Identity comparison with the tutorial target. The tap is forwarded as a click on
            // that same view, so tutorial taps go through the normal onClick path.
            if (view === civProfilePic) {
                civProfilePic.performClick()
            } else if (view === tvSave) {
                tvSave.performClick()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onTargetCancel(view: View) {}

    override fun onOuterCircleClick(view: View) {}

    override fun onTargetLongClick(view: View) {}

}
