/*
 * Plays a video full screen, either one attached to a stored conversation or a bare path passed
 * through the launching intent. onCreate reads the extras and closes the screen when none of them
 * is present. It then wires the clicks and binds the sender, date and video. Playback begins in
 * the prepared callback, which also starts a one-second ticker that moves the play time and seek
 * bar, and a two-second timer that hides the controls. Taps and seeks restart or pause that timer,
 * and onDestroy clears both handler chains.
 */
package com.tellavio.fakechat.fakenger

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.utils.UiUtils
import com.tellavio.fakechat.fakenger.views.AudioSeekBar
import java.text.SimpleDateFormat
import java.util.Locale

class FullScreenVideoActivity : ThemedActivity(), View.OnClickListener, AudioSeekBar.SeekBarUpdateListener {

    /**
     * Set from the CONTACT extra; the conversation video plays only when both this and
     * conversation are present.
     */
    private var contact: ContactEntity? = null
    private var conversation: ConversationEntity? = null
    /**
     * Standalone video path from the VIDEO_URI extra, used only when contact or conversation is
     * missing.
     */
    private var videoUri: String? = null
    /**
     * Sender label for group contacts; it stays null when the GROUP_MEMBER extra is absent, so the
     * name view is left empty.
     */
    private var groupMemberName: String? = null

    companion object {
        private var hideDelayMs = 2000L
        private var updateIntervalMs = 1000L
    }

    /**
     * Kept apart from hideHandler because both are cleared with removeCallbacksAndMessages(null),
     * which would otherwise cancel each other's runnable.
     */
    private val timeHandler = Handler()
    /**
     * Reposts itself after each run, so once started it ticks every updateIntervalMs until
     * stopTimeUpdates clears the handler.
     */
    private val timeUpdater = object : Runnable {
        override fun run() {
            updateTimeViews()
            timeHandler.postDelayed(this, updateIntervalMs)
        }
    }

    private val hideHandler = Handler()
    /**
     * Hides the top bar and the seek container; it is posted hideDelayMs after the latest tap or
     * seek.
     */
    private val hideRunnable = object : Runnable {
        override fun run() {
            setControlsVisibility(View.GONE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // The window flags are added before super.onCreate and setContentView so they apply to
            // the first layout; failures are only logged.
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_full_screen)

        try {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            actionBar?.hide()
        } catch (th: Throwable) {
            th.printStackTrace()
        }

        handleIntent(intent)
        // With none of the three extras there is nothing to play, so the screen closes before any
        // views are wired.
        if (contact == null && conversation == null && videoUri == null) {
            finish()
            return
        }

        // The member name is read only for group contacts; bindVideoInfo uses it as the sender
        // label and must run after this.
        if (contact?.isGroup == true && intent != null && intent.hasExtra("GROUP_MEMBER")) {
            groupMemberName = intent.getStringExtra("GROUP_MEMBER")
        }

        setClickListeners()
        bindVideoInfo()
    }

    private fun handleIntent(intent: Intent?) {
        intent?.let {
            if (it.hasExtra("CONTACT")) {
                contact = it.getParcelableExtra<ContactEntity>("CONTACT")
            }
            if (it.hasExtra("CONVERSATION")) {
                conversation = it.getParcelableExtra<ConversationEntity>("CONVERSATION")
            }
            if (it.hasExtra("VIDEO_URI")) {
                videoUri = it.getStringExtra("VIDEO_URI")
            }
        }
    }

    private fun setClickListeners() {
        findViewById<RelativeLayout>(R.id.rlVideoPlay).setOnClickListener(this)
        findViewById<View>(R.id.ibBack).setOnClickListener(this)
        findViewById<View>(R.id.vvVideo).setOnClickListener(this)
        findViewById<AudioSeekBar>(R.id.seekVideo).seekBarUpdateListener = this
    }

    /**
     * Sets the path and the listeners; playback, the real duration and both timers wait for the
     * prepared callback, because duration and position are not known before it.
     */
    private fun loadVideo(uri: String?) {
        findViewById<VideoView>(R.id.vvVideo).setVideoPath(uri)
        findViewById<VideoView>(R.id.vvVideo).setOnPreparedListener {
            findViewById<VideoView>(R.id.vvVideo).start()
            // Replaces the zero placeholders from bindVideoInfo with the real length, for example
            // 125000 ms, and sets the seek bar range to match.
            findViewById<TextView>(R.id.tvDuration).text = UiUtils.formatElapsedTime(findViewById<VideoView>(R.id.vvVideo).duration.toLong())
            findViewById<TextView>(R.id.tvPlayTime).text = UiUtils.formatElapsedTime(findViewById<VideoView>(R.id.vvVideo).currentPosition.toLong())
            findViewById<AudioSeekBar>(R.id.seekVideo).currentTimeInMS = findViewById<VideoView>(R.id.vvVideo).currentPosition.toLong()
            findViewById<AudioSeekBar>(R.id.seekVideo).maxTimeInMS = findViewById<VideoView>(R.id.vvVideo).duration.toLong()
            startTimeUpdates()
            scheduleHideControls()

            // If the conversation has no duration stored yet, persist the one reported by the player
            try {
                // Runs only when no duration is stored. The player reports
                // milliseconds, so osDurationMs holds seconds: 125000 ms gives 125, shown as
                // "02:05". Minutes are not wrapped into hours, so 3725 s gives "62:05".
                if (conversation != null && TextUtils.isEmpty(conversation?.duration)) {
                    val osDurationMs = findViewById<VideoView>(R.id.vvVideo).duration.toLong() / 1000
                    if (osDurationMs > 0) {
                        val minutes = osDurationMs / 60
                        val seconds = osDurationMs % 60
                        val formatted = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
                        conversation?.duration = formatted
                        AppDatabase2.updateConversation(applicationContext, conversation)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // When playback ends, the play overlay is shown again so the user can start it from
        // onClick.
        findViewById<VideoView>(R.id.vvVideo).setOnCompletionListener {
            findViewById<RelativeLayout>(R.id.rlVideoPlay).visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        findViewById<RelativeLayout>(R.id.rlTaskBar).visibility = View.GONE
        super.onBackPressed()
    }

    /**
     * Tapping the video shows the controls and restarts the hide timer; tapping the overlay starts
     * playback and hides the overlay.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.ibBack -> onBackPressed()
            R.id.vvVideo -> {
                scheduleHideControls()
                setControlsVisibility(View.VISIBLE)
            }
            R.id.rlVideoPlay -> {
                findViewById<VideoView>(R.id.vvVideo).start()
                findViewById<RelativeLayout>(R.id.rlVideoPlay).visibility = View.GONE
            }
        }
    }

    /**
     * Keeps the controls visible for the whole drag; onSeekStopped schedules the hide again.
     */
    override fun onSeekStarted() {
        cancelHideControls()
    }

    /**
     * The ticker stops while seeking so it cannot overwrite the dragged position with an older
     * one, and it is then restarted, so the next tick comes a full interval later. The Long
     * position is cut to Int for seekTo.
     */
    override fun onSeekProgress(position: Long, duration: Long) {
        stopTimeUpdates()
        findViewById<VideoView>(R.id.vvVideo).seekTo(position.toInt())
        findViewById<TextView>(R.id.tvPlayTime).text = UiUtils.formatElapsedTime(position)
        startTimeUpdates()
    }

    override fun onSeekStopped() {
        scheduleHideControls()
    }

    private fun setControlsVisibility(visibility: Int) {
        findViewById<RelativeLayout>(R.id.rlTaskBar).visibility = visibility
        findViewById<RelativeLayout>(R.id.rlSeekContainer).visibility = visibility
    }

    private fun startTimeUpdates() {
        // Clearing first keeps a single chain running; without it, each call would add another
        // self-reposting runnable.
        stopTimeUpdates()
        timeHandler.postDelayed(timeUpdater, updateIntervalMs)
    }

    private fun stopTimeUpdates() {
        timeHandler.removeCallbacksAndMessages(null)
    }

    private fun updateTimeViews() {
        findViewById<TextView>(R.id.tvPlayTime).text = UiUtils.formatElapsedTime(findViewById<VideoView>(R.id.vvVideo).currentPosition.toLong())
        findViewById<AudioSeekBar>(R.id.seekVideo).currentTimeInMS = findViewById<VideoView>(R.id.vvVideo).currentPosition.toLong()
    }

    private fun scheduleHideControls() {
        // Clearing first means each call pushes the hide back to a full hideDelayMs from now.
        cancelHideControls()
        hideHandler.postDelayed(hideRunnable, hideDelayMs)
    }

    private fun cancelHideControls() {
        hideHandler.removeCallbacksAndMessages(null)
    }

    private fun bindVideoInfo() {
        try {
            // Placeholders shown until the prepared callback sets the real duration, position and
            // range.
            findViewById<TextView>(R.id.tvDuration).text = UiUtils.formatElapsedTime(0L)
            findViewById<TextView>(R.id.tvPlayTime).text = UiUtils.formatElapsedTime(0L)
            findViewById<AudioSeekBar>(R.id.seekVideo).currentTimeInMS = 0L
            findViewById<AudioSeekBar>(R.id.seekVideo).maxTimeInMS = 100L

            if (contact != null && conversation != null) {
                if (!TextUtils.isEmpty(conversation?.videoUri)) {
                    loadVideo(conversation?.videoUri)
                }

                // Outgoing messages show "You", group messages show the member name, and all
                // others show the contact name.
                if (conversation?.kind == ConversationEntity.ConversationKind.OUTGOING) {
                    findViewById<TextView>(R.id.tvContactName).text = "You"
                } else if (contact?.isGroup == true) {
                    findViewById<TextView>(R.id.tvContactName).text = groupMemberName
                } else {
                    findViewById<TextView>(R.id.tvContactName).text = contact?.name
                }

                if (conversation?.date != null) {
                    // hh is a 12-hour field with no AM/PM marker, so a time of 14:30 prints as
                    // 02:30.
                    val date = SimpleDateFormat("dd MMM, hh:mm", Locale.getDefault()).format(conversation?.date)
                    findViewById<TextView>(R.id.tvDate).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvDate).text = date
                }
            } else if (videoUri != null) {
                loadVideo(videoUri)
                // A bare path has no sender or date to show, so the top bar is hidden.
                findViewById<RelativeLayout>(R.id.rlTaskBar).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // Removes both pending chains so no runnable touches the views after destruction.
        stopTimeUpdates()
        cancelHideControls()
        super.onDestroy()
    }
}
