/*
 * Shows a simulated voice or video call screen for a contact read from the database, either as an
 * incoming call waiting for accept or reject, or as an outgoing call that connects after a short
 * delay. onCreate reads the intent extras, deletes any call schedule matching a passed code, wires
 * the buttons and observes the contact, finishing when no contact is found. While an incoming call
 * is unanswered the activity stays bound to CallReceiveService, unbinding on stop or on accept.
 * Once connected, a Handler runnable ticks every second to show elapsed time, and on its first
 * tick shrinks the camera preview and, for video calls, plays the receiver video.
 */
package com.tellavio.fakechat.fakenger

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.lifecycle.Observer
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Facing
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.service.CallReceiveService
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.UiUtils
import com.tellavio.fakechat.fakenger.views.CircleImageView
import java.util.Locale

class CallActivity : ThemedActivity(), View.OnClickListener {
    companion object {
        const val KEY_CONTACT_ID = "CONTACT_ID"
        const val KEY_IS_VIDEO_CALL = "IS_VIDEO_CALL"
        const val KEY_INCOMMING_CALL = "IS_INCOMMING_CALL"

        /**
         * Rollover thresholds for incrementTimer: 60 seconds make a minute, 60 minutes make an
         * hour.
         */
        private const val sixtySeconds = 60
        private const val sixtyMints = 60
    }

    private var handler: Handler? = null
    private var isBound = false
    private var callService: CallReceiveService? = null
    /**
     * Elapsed call time; all three at zero means the timer has not ticked yet, which the runnable
     * uses to run the layout step.
     */
    private var seconds = 0
    private var minutes = 0
    private var hours = 0
    private var callerName: String? = null
    private var profileImageUrl: String? = null
    /**
     * Stays 0 when the extra is absent; it only becomes -1 through the extra itself or through
     * getLongExtra's default, and -1 is the value onCreate rejects.
     */
    private var contactId: Long = 0
    private var isVideoCall = false
    private var videoUri: String? = null
    private var isIncomingCall = false

    /**
     * Receives the service instance from the binder; the cast requires CallReceiveService to
     * return its LocalBinder from onBind.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as CallReceiveService.LocalBinder
            callService = binder.service
            isBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            isBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Safely handle intent
        intent?.let { intent ->
            // Get call parameters
            if (intent.hasExtra(KEY_CONTACT_ID)) {
                // hasExtra is checked first so a missing key leaves the field at its initial
                // value.
                contactId = intent.getLongExtra(KEY_CONTACT_ID, -1L)
            }

            if (intent.hasExtra(KEY_IS_VIDEO_CALL)) {
                // The fallback is the field's current value, so a missing or mistyped extra leaves
                // the mode unchanged.
                isVideoCall = intent.getBooleanExtra(KEY_IS_VIDEO_CALL, isVideoCall)
            }

            if (intent.hasExtra(KEY_INCOMMING_CALL)) {
                isIncomingCall = intent.getBooleanExtra(KEY_INCOMMING_CALL, isIncomingCall)
            }

            if (intent.hasExtra("VIDEO_URI")) {
                videoUri = intent.getStringExtra("VIDEO_URI")
            }

            if (intent.hasExtra("SCHEDULE_CODE")) {
                // -1 serves as the "no code" sentinel; any other value removes the matching stored
                // schedules so the same scheduled call is not raised again.
                val scheduleCode = intent.getIntExtra("SCHEDULE_CODE", -1)
                if (scheduleCode != -1) {
                    AppDatabase2.CallScheduler.deleteSchedulesWithCode(applicationContext, scheduleCode)
                }
            }
        }

        // For incoming calls, we're not yet connected
        isCallConnected = !isIncomingCall

        // Validate contact ID
        if (contactId == -1L) {
            // The return keeps listeners and the contact query from running on a screen that is
            // already finishing.
            finish()
            return
        }

        // Initialize UI
        setupClickListeners()

        // Load contact info
        loadContact()
    }

    /**
     * Routes every registered click by view id; End Call and Reject both simply finish the
     * activity.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ibEndCall -> {
                finish()
            }
            R.id.ivVideoToggle -> {
                // Flips the mode first, because updateVideoMode reads isVideoCall to decide which
                // layout to apply.
                isVideoCall = !isVideoCall
                updateVideoMode()
            }
            R.id.rlAcceptCall -> {
                acceptCall()
            }
            R.id.rlRejectCall -> {
                closeScreen()
            }
            R.id.ivSwitchCamera -> {
                switchCamera()
            }
            R.id.rlVolumeContainer -> {
                // Both toggle rows pair a container with its checkbox so toggleCheckable can keep
                // the checkbox state and background colour in step.
                findViewById<RelativeLayout>(R.id.rlVolumeContainer).let { container ->
                    findViewById<CheckBox>(R.id.cbVolume).let { checkbox ->
                        toggleCheckable(container, checkbox)
                    }
                }
            }
            R.id.rlMicContainer -> {
                findViewById<RelativeLayout>(R.id.rlMicContainer).let { container ->
                    findViewById<CheckBox>(R.id.cbCallMic).let { checkbox ->
                        toggleCheckable(container, checkbox)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only the schedule code is read from a new intent; contact, mode and video stay as they
        // were, so the running call carries on.
        intent?.let {
            if (it.hasExtra("SCHEDULE_CODE")) {
                val scheduleCode = it.getIntExtra("SCHEDULE_CODE", -1)
                if (scheduleCode != -1) {
                    AppDatabase2.CallScheduler.deleteSchedulesWithCode(applicationContext, scheduleCode)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Only an unanswered incoming call binds; BIND_AUTO_CREATE starts the service if it is not
        // already running.
        if (!isCallConnected) {
            Intent(this, CallReceiveService::class.java).also { intent ->
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Runs for every call type, including ones that never bound; unbindCallService absorbs the
        // resulting exception.
        unbindCallService()
    }

    override fun onDestroy() {
        try {
            // Camera teardown errors are swallowed so they cannot stop the handler cleanup and
            // super.onDestroy below.
            if (findViewById<CameraView>(R.id.cameraView).isOpened) {
                findViewById<CameraView>(R.id.cameraView).close()
            }
            findViewById<CameraView>(R.id.cameraView).destroy()
        } catch (e: Exception) {}

        try {
            // Removing all pending messages with a null token stops the timer from reposting, and
            // nulling the field makes an in-flight tick's handler?.postDelayed a no-op.
            handler?.removeCallbacksAndMessages(null)
            handler = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    private fun setupClickListeners() {
        findViewById<ImageView>(R.id.ivCompose).setOnClickListener(this)
        findViewById<ImageView>(R.id.ibEndCall).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlVolumeContainer).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlMicContainer).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivVideoToggle).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivSwitchCamera).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlAcceptCall).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlRejectCall).setOnClickListener(this)

        // Incoming calls show only the accept/reject row, and the time label shows a "calling"
        // string until acceptCall starts the timer.
        if (isIncomingCall) {
            findViewById<LinearLayout>(R.id.llCallAcceptRejectContainer).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llCallButtonContainer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llButtonContainer).visibility = View.GONE
            findViewById<TextView>(R.id.tvCallTime).text =
                if (isVideoCall) {
                    // The video accept icon is swapped inside the expression before it yields the
                    // label string.
                    findViewById<ImageView>(R.id.ivAcceptCall).setImageResource(R.drawable.ic_video_call_accept)
                    getString(R.string.video_calling)
                } else {
                    getString(R.string.audio_calling)
                }
        } else {
            // Outgoing calls look connected after 4000 ms, when the first tick lays out the
            // preview; the camera opens immediately for video calls.
            startTimer(4000)
            if (isVideoCall) updateVideoMode()
        }
    }

    private fun closeScreen() {
        finish()
    }

    private fun loadContact() {
        // The observer is tied to this activity's lifecycle and fires again whenever the contact
        // row changes; a null result, such as a deleted contact, closes the screen.
        AppDatabase2.getContact(applicationContext, contactId)
            .observe(this, Observer<ContactEntity> { contact ->
                if (contact != null) {
                    callerName = contact.name
                    contactId = contact.id
                    profileImageUrl = contact.profilePic
                    updateCallerInfo()
                } else {
                    finish()
                }
            })
    }

    private fun updateCallerInfo() {
        // An empty or null name leaves whatever text the layout already holds.
        if (!TextUtils.isEmpty(callerName)) {
            findViewById<TextView>(R.id.tvCallerName).text = callerName
        }
        profileImageUrl?.let {
            // The same profile image is loaded twice: into the small circular avatar and into the
            // large background image.
            ImageLoader.loadImage(it, null, ImageLoader.FileCategory.ImageType.PROFILE, 0, findViewById<CircleImageView>(R.id.civProfilePic), true)
            ImageLoader.loadImage(it, null, ImageLoader.FileCategory.ImageType.PROFILE, 0, findViewById<ImageView>(R.id.ivProfileLarge))
        }
    }

    private fun updateVideoMode() {
        // Posting to the camera view defers the changes until the view has been attached and
        // measured.
        findViewById<CameraView>(R.id.cameraView).post {
            if (isVideoCall) {
                toggleCamera(findViewById(R.id.cameraView), true)
                findViewById<ImageView>(R.id.ivVideoToggle).setBackgroundResource(R.drawable.call_bg_light)
                findViewById<ImageView>(R.id.ivVideoToggle).setImageResource(R.drawable.ic_video)
                findViewById<ImageView>(R.id.ivSwitchCamera).visibility = View.VISIBLE
                // The profile picture is replaced by receiver video only once seconds is above
                // zero; before the first tick showVideoLayout does that swap instead.
                if (seconds > 0) {
                    findViewById<RelativeLayout>(R.id.rlProfilePicContainer).visibility = View.GONE
                    toggleReceiverVideo(true)
                }
                findViewById<RelativeLayout>(R.id.rlCustomizeMain).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rlVolumeContainerMain).visibility = View.GONE
            } else {
                toggleCamera(findViewById(R.id.cameraView), false)
                findViewById<ImageView>(R.id.ivVideoToggle).setBackgroundResource(R.drawable.call_bg_red)
                findViewById<ImageView>(R.id.ivVideoToggle).setImageResource(R.drawable.ic_camera_off)
                findViewById<ImageView>(R.id.ivSwitchCamera).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rlProfilePicContainer).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rlCustomizeMain).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rlVolumeContainerMain).visibility = View.VISIBLE
                // Turning video off also stops and hides the receiver video, so it does not keep
                // playing behind the profile picture.
                toggleReceiverVideo(false)
            }
        }
    }

    /**
     * With show true and no videoUri this does nothing; the completion listener seeks to 0 and
     * restarts, looping the clip indefinitely.
     */
    private fun toggleReceiverVideo(show: Boolean) {
        if (show) {
            if (videoUri != null) {
                findViewById<VideoView>(R.id.vvReceiverVideo).post {
                    findViewById<VideoView>(R.id.vvReceiverVideo).visibility = View.VISIBLE
                    findViewById<VideoView>(R.id.vvReceiverVideo).setVideoPath(videoUri)
                    findViewById<VideoView>(R.id.vvReceiverVideo).setOnPreparedListener { findViewById<VideoView>(R.id.vvReceiverVideo).start() }
                    findViewById<VideoView>(R.id.vvReceiverVideo).setOnCompletionListener {
                        findViewById<VideoView>(R.id.vvReceiverVideo).seekTo(0)
                        findViewById<VideoView>(R.id.vvReceiverVideo).start()
                    }
                    // Bringing the camera to the front keeps the small self-preview drawn above
                    // the full-screen receiver video.
                    findViewById<CameraView>(R.id.cameraView).post {
                        findViewById<CameraView>(R.id.cameraView).bringToFront()
                    }
                }
            }
        } else {
            findViewById<VideoView>(R.id.vvReceiverVideo).stopPlayback()
            findViewById<VideoView>(R.id.vvReceiverVideo).visibility = View.GONE
        }
    }

    private fun switchCamera() {
        // Facing is only flipped while the camera is open; when closed, the tap is ignored.
        if (findViewById<CameraView>(R.id.cameraView).isOpened) {
            if (findViewById<CameraView>(R.id.cameraView).facing == Facing.BACK) {
                findViewById<CameraView>(R.id.cameraView).facing = Facing.FRONT
            } else {
                findViewById<CameraView>(R.id.cameraView).facing = Facing.BACK
            }
        }
    }

    private fun toggleCamera(
        cameraView: CameraView,
        show: Boolean
    ) {
        // The view is made visible before open() and only closed before being hidden, and the
        // isOpened checks avoid opening or closing twice.
        if (show) {
            cameraView.visibility = View.VISIBLE
            if (!cameraView.isOpened) {
                cameraView.open()
            }
        } else {
            if (cameraView.isOpened) {
                cameraView.close()
            }
            cameraView.visibility = View.GONE
        }
    }

    // Shrinks the camera preview to a quarter of the screen, below the task bar
    private fun layoutCameraView() {
        val view = findViewById<CameraView>(R.id.cameraView)
        // Falls back to new WRAP_CONTENT params when the view has none; for example a 1080x2340
        // screen gives a 270x585 preview.
        val layoutParams = view.layoutParams as RelativeLayout.LayoutParams? ?: RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.width = (UiUtils.getScreenWidth() * 0.25f).toInt()
        layoutParams.height = (UiUtils.getScreenHeight() * 0.25f).toInt()
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        layoutParams.addRule(RelativeLayout.BELOW, findViewById<RelativeLayout>(R.id.rlTaskBar).id)
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, findViewById<RelativeLayout>(R.id.rlTaskBar).id)
        // Both margins are 15dp converted to pixels for the current density.
        layoutParams.marginEnd = UiUtils.dpToPx(applicationContext, 15f).toInt()
        layoutParams.topMargin = UiUtils.dpToPx(applicationContext, 15f).toInt()
        findViewById<CameraView>(R.id.cameraView).layoutParams = layoutParams
    }

    /**
     * Setting isCallConnected first stops onStart from binding again later; the timer then starts
     * with no delay, so the first tick runs right away.
     */
    private fun acceptCall() {
        isCallConnected = true
        unbindCallService()
        findViewById<LinearLayout>(R.id.llCallAcceptRejectContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llCallButtonContainer).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llButtonContainer).visibility = View.VISIBLE
        if (isVideoCall) updateVideoMode()
        startTimer(0)
    }

    /**
     * The no-argument Handler uses the calling thread's looper, here the main thread; the runnable
     * reposts through this field, so ticks follow the latest handler.
     */
    private fun startTimer(delay: Long) {
        handler = Handler()
        handler!!.postDelayed(timerRunnable, delay)
    }

    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            // The layout step runs on the first tick only, not again after each minute rollover.
            if (seconds == 0 && minutes == 0 && hours == 0) {
                showVideoLayout()
            }
            updateTimerText()
            incrementTimer()
            handler?.postDelayed(this, 1000)
        }
    }

    private fun showVideoLayout() {
        layoutCameraView()
        if (isVideoCall) {
            findViewById<RelativeLayout>(R.id.rlProfilePicContainer).visibility = View.GONE
            toggleReceiverVideo(true)
        }
    }

    /**
     * Example: 0:59 becomes 1:00 as seconds reaches 60 and resets; at 59:59 the next tick carries
     * through to minutes 60, which rolls into one hour.
     */
    private fun incrementTimer() {
        seconds++
        if (seconds >= sixtySeconds) {
            minutes++
            seconds = 0
        }
        if (minutes >= sixtyMints) {
            hours++
            minutes = 0
        }
    }

    /**
     * The checked state goes with the red background and unchecked with the light one, so each tap
     * flips both together.
     */
    private fun toggleCheckable(container: RelativeLayout, checkBox: CheckBox) {
        if (checkBox.isChecked) {
            checkBox.isChecked = false
            container.setBackgroundResource(R.drawable.call_bg_light)
        } else {
            checkBox.isChecked = true
            container.setBackgroundResource(R.drawable.call_bg_red)
        }
    }

    private fun updateTimerText() {
        val locale = Locale.getDefault()
        // Hours appear only when above zero: 3 minutes 7 seconds shows 03:07, one hour more shows
        // 01:03:07; values past 99 simply gain digits.
        val hourText = if (hours > 0) String.format(locale, "%02d:", hours) else ""
        val min: String = String.format(locale, "%02d:", minutes)
        val sec: String = String.format(locale, "%02d", seconds)
        val timeText = hourText + min + sec
        findViewById<TextView>(R.id.tvCallTime).text = timeText
    }

    private fun unbindCallService() {
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound,
            // which happens for outgoing calls and after accept; it is caught here.
            unbindService(serviceConnection)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * False only from onCreate of an incoming call until acceptCall; it decides whether onStart
     * binds the service.
     */
    private var isCallConnected = true
}
