/*
 * Shows a full-screen, portrait-only viewer that steps through the entries of one stored status.
 * The status id, viewed count and whether it is the user's own status come from intent extras in
 * onCreate, and the status is then loaded once from AppDatabase2. When it arrives, updateViews
 * sets up the progress bar and header and starts the ticker. The progress listener calls
 * onProgress, which shows the matching entry or closes the screen after the last one. Touches on
 * the content pause the ticker, and onPause and onResume stop and restart it.
 */
package com.tellavio.fakechat.fakenger

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.StatusEntryEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.views.StatusProgressView
import kotlinx.android.synthetic.main.common_view_status.*
import java.io.File
import java.util.Calendar
import java.util.Date

class StatusViewActivity : ThemedActivity(), StatusProgressView.ProgressListener, View.OnClickListener, View.OnTouchListener {

    private var status: Status? = null
    private var isMyStatus = false

    /**
     * Time of the last ACTION_DOWN, used by onTouch to tell a quick tap from a press-and-hold.
     */
    private var lastTouchTime: Long = 0

    private val myProfilePicName = "my_profile_pic.png"

    /**
     * -1 marks "no id"; onCreate finishes the activity when the STATUS_ID extra holds -1.
     */
    private var statusId: Long? = -1

    /**
     * Starting progress position from the STATUS_VIEWED_COUNT extra, or -1 when the extra is
     * absent.
     */
    private var viewedCount = -1

    private fun showCaption(caption: String?) {
        if (!TextUtils.isEmpty(caption)) {
            tvCaption.text = caption
            tvCaption.visibility = View.VISIBLE
        } else {
            tvCaption.text = ""
            tvCaption.visibility = View.GONE
        }
    }

    /**
     * progress is 1-based: progress 1 shows entries[0]. Zero, negative or out-of-range values show
     * nothing.
     */
    private fun showEntry(progress: Int) {
        val entries = status?.entries

        if (progress <= 0 || entries == null || entries.size <= progress - 1) return

        val entry = entries[progress - 1] ?: return

        tvStatusDate.text = formatTimeAgo(entry.createdAt)

        // Each entry is marked seen and written back every time it is shown, not only the first
        // time.
        entry.seen = true
        AppDatabase2.StatusRepository.updateStatusEntry(applicationContext, entry)

        // The bottom container is shown only when viewing someone else's status.
        setBottomContainerVisible(!isMyStatus)

        when (entry.type) {
            StatusEntryEntity.MessageType.IMAGE -> {
                val imagePath = entry.title
                if (imagePath != null && !TextUtils.isEmpty(imagePath)) {
                    ImageLoader.loadImage(
                        imagePath, statusId.toString(), ImageLoader.FileCategory.ImageType.STATUS, 0, ivStatus
                    )
                }

                showCaption(entry.body)

                ivStatus.visibility = View.VISIBLE
                tvStatus.visibility = View.GONE
                rlRoot.setBackgroundColor(Color.BLACK)
                rlBottomButtonBG.setBackgroundResource(R.drawable.common_rectangle_thin_border)
            }
            else -> {
                // For text entries, mediaUrl holds a font file path. A missing or empty path falls
                // back to sans-serif, and an unreadable font file is caught so the text still
                // shows.
                val customFontPath = entry.mediaUrl
                try {
                    if (!TextUtils.isEmpty(customFontPath)) {
                        val customFontFile = File(customFontPath)
                        if (customFontFile.exists())
                        {
                            val tf = Typeface.createFromFile(customFontFile)
                            tvStatus.typeface = tf
                        }
                        else
                        {
                            tvStatus.typeface = Typeface.SANS_SERIF
                        }
                    }
                    else
                    {
                        tvStatus.typeface = Typeface.SANS_SERIF
                    }
                }
                catch (e : Exception) {
                    e.printStackTrace()
                }

                tvStatus.text = entry.body
                ivStatus.visibility = View.GONE
                tvStatus.visibility = View.VISIBLE
                rlBottomButtonBG.setBackgroundResource(0)
                rlBottomButtonBG.setBackgroundColor(Color.TRANSPARENT)
                // A non-zero expiresInSeconds is applied directly as the background color int;
                // zero gives black.
                if (entry.expiresInSeconds != 0) {
                    try {
                        rlRoot.setBackgroundColor(entry.expiresInSeconds)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    rlRoot.setBackgroundColor(Color.BLACK)
                }
                showCaption(null)
            }
        }
    }

    private fun bindListeners() {
        statusProgress.progressListener = this
        rlProfilePicContainer.setOnClickListener(this)
        ivClose.setOnClickListener(this)

        rlImageTextContainer.setOnTouchListener(this)
    }

    private fun loadStatus() {
        val statusLD = AppDatabase2.StatusRepository.getStatus(applicationContext, statusId)
        observeStatus(statusLD)
    }

    private fun updateViews() {
        // A status with no entries closes the viewer at once, before any progress setup.
        if (status == null || status!!.entries == null || (status!!.entries!!.size == 0))
        {
            finish()
            return
        }

        statusProgress.total = status?.entries?.size ?: 0

        // The stored position is applied unless it equals the entry count. For example, with 3
        // entries, a viewedCount of 1 is applied and 3 is not. The default of -1 is also passed to
        // setCurrent.
        if (viewedCount >= -1 && (status == null || status?.entries == null || viewedCount != status?.entries?.size))
        {
            statusProgress.setCurrent(viewedCount)
        }

        statusProgress.startTicker()


        if (isMyStatus) {
            tvName.text = getString(R.string.status_title_my_status)
            // The user's own profile picture is read from storage only when storage permission is
            // held.
            val profilePicCreated = PermissionManager.getInstance().hasStoragePermissions(
                this
            )

            if (profilePicCreated) {
                val profilePicPath = ImageLoader.getFilePath(
                    myProfilePicName, null, ImageLoader.FileCategory.ImageType.PROFILE, false
                )

                if (profilePicPath != null && !TextUtils.isEmpty(profilePicPath)) {
                    val profilePicFile = File(profilePicPath)
                    // Files of 50 bytes or less are skipped; larger ones are decoded at 150x150.
                    if (profilePicFile.exists() && profilePicFile.length() > 50) {
                        civProfilePic.setImageBitmap(
                            ImageLoader.decodeFile(
                                profilePicPath, 150, 150
                            )
                        )
                    }
                }
            }
        } else {
            tvName.text = status?.title

            val profilePic = status?.subtitle
            if (!TextUtils.isEmpty(profilePic)) {
                ImageLoader.loadImage(
                    profilePic, null, ImageLoader.FileCategory.ImageType.PROFILE, R.drawable.common_profile_pic_default, civProfilePic, true
                )
            } else {
                civProfilePic.setImageResource(R.drawable.common_profile_pic_default)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rlProfilePicContainer -> finish()
            R.id.ivClose -> finish()
            R.id.ibBack -> finish()
        }
    }

    /**
     * The window layout flags are added before super.onCreate and setContentView. A failure to add
     * them is caught so the screen still opens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
        catch (e : Exception) {
            e.printStackTrace()
        }


        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_view_status)

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        val intent = intent
        if (intent != null) {
            if (intent.hasExtra("STATUS_ID")) {
                statusId =
                    intent.getLongExtra("STATUS_ID", statusId ?: 0)
                if (statusId == (-1).toLong())
                {
                    finish()
                }
            }

            if (intent.hasExtra("STATUS_VIEWED_COUNT"))
            {
                viewedCount =
                    intent.getIntExtra("STATUS_VIEWED_COUNT", viewedCount)
            }

            if (intent.hasExtra("IS_MY_STATUS")) {
                isMyStatus = intent.getBooleanExtra("IS_MY_STATUS", isMyStatus)
            }
        }

        // Listeners are bound before the asynchronous load, so the progress listener is in place
        // before updateViews starts the ticker.
        bindListeners()
        loadStatus()
    }

    override fun onPause() {
        super.onPause()
        statusProgress.stopTicker()
    }

    /**
     * progress beyond total means the last entry finished. For example, with total 3, progress 4
     * closes the screen. onProgress ignores progress updates until the status has loaded.
     */
    override fun onProgress(progress: Int, total: Int) {
        if (progress > total)
        {
            finish()
        }
        else
        {
            if (status != null) {
                showEntry(progress)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        try {
            window.decorView.systemUiVisibility = 4
            actionBar.hide()
        }
        catch (t: Throwable) {
            t.printStackTrace()
        }

        // Only restarts the ticker once a status is loaded; before that, updateViews starts it.
        if (status != null) {
            statusProgress.startTicker()
        }
    }

    /**
     * ACTION_DOWN pauses the ticker and ACTION_UP resumes it. If the release comes within 200 ms
     * of the press, the current position is passed back to setCurrent. Returning false leaves the
     * event for the view's other handlers.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                statusProgress.stopTicker()
                lastTouchTime = System.currentTimeMillis()
            }
            MotionEvent.ACTION_UP -> {
                statusProgress.startTicker()

                if (lastTouchTime + 200 > System.currentTimeMillis())
                {
                    statusProgress.setCurrent(statusProgress.getCurrent())
                }
            }
        }
        return false
    }

    /**
     * The observer removes itself on the first value, so later changes to the stored status do not
     * re-run updateViews or restart the ticker.
     */
    private fun observeStatus(statusLD: LiveData<Status?>?) {
        statusLD?.observe(this,
            object : Observer<Status?> {
                override fun onChanged(status: Status?) {
                    statusLD.removeObserver(this)

                    setStatus(this@StatusViewActivity, status)

                    refreshStatusViews(this@StatusViewActivity)
                }
            }
            )
    }

    private fun setBottomContainerVisible(visible: Boolean) {
        if (visible)
        {
            rlBottomContainer.visibility = View.VISIBLE
        }
        else
        {
            rlBottomContainer.visibility = View.GONE
        }
    }

    /**
     * Static helpers that write the loaded status into a given activity and rebuild its views.
     * observeStatus calls them in that order.
     */
    companion object {
        fun refreshStatusViews(statusViewActivity: StatusViewActivity) {
            statusViewActivity.updateViews()
        }

        fun setStatus(
            statusViewActivity: StatusViewActivity,
            status: Status?
        ) {
            statusViewActivity.status = status
        }
    }

    /**
     * Returns "" for a null, future or current time, and "now" under one minute. Up to and
     * including 60 minutes it gives whole minutes (for example, 3,600,000 ms gives "60m"). Under
     * 24 hours it gives whole hours (for example, 7,200,000 ms gives "2h"). Anything older is
     * always shown as "23h".
     */
    private fun formatTimeAgo(date: Date?): String {
        if (date != null) {
            val currentTime = Calendar.getInstance().timeInMillis
            val messageTime = date.time

            val timePassed = currentTime - messageTime
            return if (timePassed <= 0) {
                ""
            } else if (timePassed < 60000L) {
                "now"
            } else if (timePassed <= 60000L * 60) {
                "" + timePassed / 60000L + "m"
            } else if (timePassed < 60000L * 60 * 24) {
                "" + timePassed / (60000L * 60) + "h"
            } else {
                "23h"
            }
        } else {
            return ""
        }
    }
}
