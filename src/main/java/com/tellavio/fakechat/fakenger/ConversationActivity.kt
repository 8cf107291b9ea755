/*
 * Shows one chat and keeps it in step with the database through lifecycle-bound observers for the
 * contact, group members, video library, messages and time replies, each of which refills the
 * shared lists and calls notifyDataSetChanged. Messages, whether typed, picked, recorded or played
 * by the auto conversation, all end in ConversationIntentService.enqueueAdd and come back through
 * the message observer. Auto replies are Play objects whose timers sit on the one main-thread
 * handler, so onDestroy stops all of them at once. Typing bubbles live only in memory and are
 * appended after every reload.
 */
package com.tellavio.fakechat.fakenger

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.collection.LongSparseArray
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.adapters.ConversationAdapter
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import com.tellavio.fakechat.fakenger.dialogs.GroupMembersDialog
import com.tellavio.fakechat.fakenger.dialogs.VideoCallScheduleDialog
import com.tellavio.fakechat.fakenger.observers.DataChangeObservable
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.db.DatabaseRepository
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.ConversationKind
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity
import com.tellavio.fakechat.fakenger.service.ConversationIntentService
import com.tellavio.fakechat.fakenger.utils.ActivityLauncher
import com.tellavio.fakechat.fakenger.utils.AudioRecorder
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.ImageLoader.FileCategory.ImageType
import com.tellavio.fakechat.fakenger.views.CircleImageView
import com.tellavio.fakechat.fakenger.views.audio_visualizer.VisualizerView
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The chat with one contact or group (extra "CONTACT"). Messages are read from the database, newest
 * last, and written through ConversationIntentService; the list follows every change. The chat also
 * plays the auto conversation: the script when its screen returns RESULT_OK, the word replies to
 * the user's texts and the time replies at their time of day, until the chat closes.
 */
class ConversationActivity : AdsActivity(), View.OnClickListener, View.OnLongClickListener,
    View.OnTouchListener, PopupMenu.OnMenuItemClickListener, GroupMembersDialog.MemberChangeListener {

    private var contact: ContactEntity? = null
    /**
     * Handed to the adapter at creation and only ever refilled in place, followed by
     * notifyDataSetChanged.
     */
    private val conversations = ArrayList<ConversationEntity>()
    /**
     * Keyed by member id, so a message's senderId finds its member.
     */
    private val groupMembers = LongSparseArray<GroupMemberEntity>()
    /**
     * Null until the library observer first delivers; until then video calls carry no video.
     */
    private var videos: List<VideoCallLibraryEntity>? = null
    private var adapter: ConversationAdapter? = null
    private var audioRecorder: AudioRecorder? = null
    /**
     * Every Play timer is posted here.
     */
    private val handler = Handler(Looper.getMainLooper())
    // The typing bubbles shown at the end of the list while the auto conversation types.
    private val typingRows = ArrayList<ConversationEntity>()
    /**
     * Keyed by reply id, so the time-reply observer can tell which replies already have a timer.
     */
    private val timeReplies = HashMap<Long, Play>()
    /**
     * The step of the script now waiting; cancelling it ends the whole chain, since only its done
     * starts the next step.
     */
    private var scriptStep: Play? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)
        // Without the extra there is nothing to show, so the screen closes.
        contact = intent?.getParcelableExtra("CONTACT")
        val current = contact
        if (current == null) {
            finish()
            return
        }
        // Built with the passed contact; the contact observer swaps in the stored one later.
        adapter = ConversationAdapter(this, conversations, current, groupMembers, this, this)
        val list = findViewById<RecyclerView>(R.id.rvConversation)
        // The adapter inflates its rows without a parent; this gives them the full width, so that
        // outgoing bubbles sit on the right.
        list.layoutManager = object : LinearLayoutManager(this) {
            override fun generateDefaultLayoutParams() =
                RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        }
        list.adapter = adapter
        // Row views get this activity as listener through the adapter, which is why onClick also
        // handles ivMedia and row taps.
        for (id in intArrayOf(R.id.ibBack, R.id.ibCall, R.id.ibVideo, R.id.ibMore, R.id.btAttach,
                R.id.btFavourite, R.id.ivIncoming, R.id.ibSendOutGoing)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        findViewById<View>(R.id.ibMic).setOnTouchListener(this)
        bindHeader()

        // The stored contact replaces the passed one, so edits made on other screens show here.
        AppDatabase2.getContact(this, current.id).observe(this, Observer { updated ->
            if (updated != null) {
                contact = updated
                adapter?.setContact(updated)
                bindHeader()
                adapter?.notifyDataSetChanged()
            }
        })
        // Members are only observed for a contact that is a group when the screen opens.
        if (current.isGroup) {
            AppDatabase2.GroupMemberDao.getMembers(this, current.id).observe(this, Observer { members ->
                groupMembers.clear()
                members?.forEach { groupMembers.put(it.id, it) }
                adapter?.notifyDataSetChanged()
            })
        }
        AppDatabase2.VideoLibraryRepository.getVideos(this).observe(this, Observer { videos = it })
        // The query gives the newest message first; the chat shows it last.
        DatabaseRepository.getInstance(this).observeConversations(current.id).observe(this, Observer { loaded ->
            conversations.clear()
            loaded?.let { conversations.addAll(it.reversed()) }
            // Example: outgoing, outgoing, outgoing, incoming gives grouped false, true, true,
            // false; the first message is never grouped.
            conversations.forEachIndexed { i, message -> message.grouped = i > 0 &&
                message.kind == conversations[i - 1].kind && message.senderId == conversations[i - 1].senderId }
            // Typing bubbles are added after grouping, so they stay last and are never grouped.
            conversations.addAll(typingRows)
            adapter?.notifyDataSetChanged()
            if (conversations.size > 0) list.scrollToPosition(conversations.size - 1)
        })
        // A time reply keeps its place while its time and typing time stay; a new, changed or
        // removed one is scheduled anew or dropped.
        DatabaseRepository.getInstance(this).observeTimeTriggeredConversations(current.id, 0).observe(this, Observer { replies ->
            val stale = HashMap(timeReplies)
            replies?.forEach { reply ->
                val play = stale.remove(reply.id)
                val scheduled = play?.row as? AdvancedAutoConversationEntity
                // Same time and typing time keeps the running timer and only swaps in the new row,
                // so the stored message uses the edited content.
                if (play != null && scheduled?.scheduledTime == reply.scheduledTime && scheduled?.startDelay == reply.startDelay) {
                    play.row = reply
                } else {
                    play?.cancel()
                    // scheduleTimeReply puts the new timer under the same id, replacing the
                    // cancelled one.
                    scheduleTimeReply(reply)
                }
            }
            stale.forEach { (id, play) ->
                play.cancel()
                timeReplies.remove(id)
            }
        })
    }

    override fun onDestroy() {
        // Drops every pending typing and arrival step, so no auto message is stored once the chat
        // is gone.
        handler.removeCallbacksAndMessages(null)
        adapter?.releasePlayback()
        audioRecorder?.releaseRecorder()
        super.onDestroy()
    }

    private fun bindHeader() {
        val current = contact ?: return
        findViewById<TextView>(R.id.tvName).text = current.name
        // The header reads "typing" while any typing bubble is shown.
        findViewById<TextView>(R.id.tvOnlineStatus).text = if (typingRows.isEmpty()) current.statusText else getString(R.string.typing)
        findViewById<View>(R.id.onlineIndicator).visibility =
            if (current.activeStatus == ContactEntity.ActiveStatus.ACTIVE_NOW) View.VISIBLE else View.GONE
        ImageLoader.loadImage(current.profilePic, null, ImageType.PROFILE, R.drawable.ic_placeholder_avatar,
            findViewById<CircleImageView>(R.id.civProfilePic), true)
    }

    override fun onClick(v: View) {
        val current = contact ?: return
        when (v.id) {
            R.id.ibBack -> onBackPressed()
            // The header buttons start outgoing calls; incoming ones come from the menu.
            R.id.ibCall -> ActivityLauncher.openCallScreen(this, callBundle(false, false))
            R.id.ibVideo -> ActivityLauncher.openCallScreen(this, callBundle(true, false))
            R.id.ibMore -> PopupMenu(this, v).apply {
                menuInflater.inflate(R.menu.menu_conversation, menu)
                setOnMenuItemClickListener(this@ConversationActivity)
                show()
            }
            // The picker gets the contact id as sub directory, the same one voice recordings use.
            R.id.btAttach -> ActivityLauncher.openMediaPicker(this,
                Bundle().apply { putString("SUB_DIR", current.id.toString()) })
            R.id.btFavourite -> send(newMessage(MessageType.FAVOURITE, ConversationKind.OUTGOING))
            // Incoming texts are never answered; only outgoing ones reach answer.
            R.id.ivIncoming -> sendText(ConversationKind.INCOMING)
            R.id.ibSendOutGoing -> sendText(ConversationKind.OUTGOING)
            // Row views carry their message in the R.id.conversation tag.
            R.id.ivMedia -> openMedia(v.getTag(R.id.conversation) as? ConversationEntity)
            else -> openEditor(v.getTag(R.id.conversation) as? ConversationEntity, v.getTag(R.id.position) as? Int)
        }
    }

    /**
     * Long clicks are not consumed.
     */
    override fun onLongClick(v: View): Boolean = false

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val current = contact ?: return false
        when (item.itemId) {
            R.id.optReceiveCall -> showCallScheduleDialog(false)
            R.id.optReceiveVideoCall -> showCallScheduleDialog(true)
            R.id.optCallSchedule -> ActivityLauncher.openReceiveCallSchedule(this, current)
            R.id.optVideoLibrary -> ActivityLauncher.openVideoCallLibrary(this, current)
            R.id.optAutoConversation -> ActivityLauncher.openAddAutoConversation(this, current)
            R.id.optAdvanced -> startActivity(Intent(this, AdvancedAutoConversationActivity::class.java).putExtra("CONTACT", current))
            R.id.optEditContact -> startActivity(Intent(this,
                if (current.isGroup) AddGroupActivity::class.java else AddContactActivity::class.java).putExtra("CONTACT", current))
            else -> return false
        }
        return true
    }

    /**
     * A video call shows the video the contact has chosen in the video library, when there is one.
     */
    private fun callBundle(isVideo: Boolean, isIncoming: Boolean) = Bundle().apply {
        // -1 when there is no contact.
        putLong(CallActivity.KEY_CONTACT_ID, contact?.id ?: -1L)
        putBoolean(CallActivity.KEY_IS_VIDEO_CALL, isVideo)
        putBoolean(CallActivity.KEY_INCOMMING_CALL, isIncoming)
        if (isVideo) {
            // The first library video whose id matches the contact's choice; none leaves VIDEO_URI
            // out.
            videos?.firstOrNull { it.videoLibraryId == contact?.videoCallLibraryId }?.let { putString("VIDEO_URI", it.videoUri) }
        }
    }

    private fun openMedia(conversation: ConversationEntity?) {
        val current = contact ?: return
        conversation ?: return
        if (conversation.messageType == MessageType.VIDEO) {
            val intent = Intent(this, FullScreenVideoActivity::class.java)
            intent.putExtra("CONTACT", current)
            // The cast picks the Parcelable overload of putExtra.
            intent.putExtra("CONVERSATION", conversation as android.os.Parcelable)
            groupMembers.get(conversation.senderId)?.let { intent.putExtra("GROUP_MEMBER", it.name) }
            startActivity(intent)
        } else {
            val intent = Intent(this, FullScreenImageActivity::class.java)
            intent.putExtra("FULLSCREEN_IMAGE_NAME", conversation.mediaPath)
            intent.putExtra("CONTACT_ID", current.id)
            startActivity(intent)
        }
    }

    /**
     * Only messages open the editor, with their neighbours; the header and date rows do not.
     */
    private fun openEditor(conversation: ConversationEntity?, position: Int?) {
        val current = contact ?: return
        // Typing bubbles are skipped too, as they are not stored.
        if (conversation == null || position == null || conversation.kind == ConversationKind.HEADER ||
            conversation.kind == ConversationKind.DATE || conversation.messageType == MessageType.TYPING) return
        val intent = Intent(this, EditConversationActivity::class.java)
        intent.putExtra("CONVERSATION", conversation as android.os.Parcelable)
        // The position indexes conversations, so at either end one neighbour is missing and the
        // extra is left out.
        conversations.getOrNull(position - 1)?.let { intent.putExtra("PREV_CONVERSATION", it as android.os.Parcelable) }
        conversations.getOrNull(position + 1)?.let { intent.putExtra("NEXT_CONVERSATION", it as android.os.Parcelable) }
        intent.putExtra("CONTACT", current)
        intent.putExtra("IS_GROUP", current.isGroup)
        groupMembers.get(conversation.senderId)?.let { intent.putExtra("GROUP_MEMBER", it) }
        startActivity(intent)
    }

    private fun newMessage(type: MessageType, kind: ConversationKind): ConversationEntity {
        val conversation = ConversationEntity()
        conversation.contactId = contact?.id ?: -1L
        conversation.messageType = type
        conversation.kind = kind
        conversation.date = Date()
        // Date and time share one Date.
        conversation.time = conversation.date
        // Each new message takes the delivery status currently set in SettingsManager.
        conversation.deliveryStatus = SettingsManager.getInstance().conversationStatus
        return conversation
    }

    private fun sendText(kind: ConversationKind) {
        val editText = findViewById<EditText>(R.id.etMessage)
        // Only empty input is ignored; spaces alone are still sent.
        if (TextUtils.isEmpty(editText.text)) return
        val conversation = newMessage(MessageType.TEXT, kind)
        conversation.text = editText.text.toString()
        editText.setText("")
        send(conversation)
        // The text was just set from the input, so the elvis branch does not run in practice.
        if (kind == ConversationKind.OUTGOING) answer(conversation.text ?: return)
    }

    /**
     * An incoming message in a group waits for its sender to be picked.
     */
    private fun send(conversation: ConversationEntity) {
        if (contact?.isGroup == true && conversation.kind == ConversationKind.INCOMING) {
            // The dialog later answers through onMemberSelected, which stores the message.
            GroupMembersDialog.create(1, conversation, false, this)
                .show(supportFragmentManager, GroupMembersDialog::class.java.simpleName)
        } else {
            ConversationIntentService.enqueueAdd(this, conversation)
        }
    }

    override fun onMemberSelected(position: Int, groupMember: GroupMemberEntity?, conversationEntity: ConversationEntity?) {
        // Without a chosen member the message is dropped.
        if (groupMember != null && conversationEntity != null) {
            conversationEntity.senderId = groupMember.id
            ConversationIntentService.enqueueAdd(this, conversationEntity)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 6003 is the media picker's result and 6014 the script screen's.
        if (requestCode == 6003 && resultCode == RESULT_OK && data != null) {
            val name = data.getStringExtra("IMAGE_NAME") ?: return
            val conversation = newMessage(MessageType.fromMediaType(data.getSerializableExtra("IMAGE_TYPE") as? Enum<*>),
                ConversationKind.OUTGOING)
            conversation.mediaPath = name
            conversation.caption = data.getStringExtra("IMAGE_CAPTION")
            send(conversation)
        } else if (requestCode == 6014 && resultCode == RESULT_OK) {
            playScript()
        }
    }

    /**
     * Holding the microphone records a voice message; letting go sends it as outgoing.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            // Without permission no recorder exists, so the following ACTION_UP finds none and
            // sends nothing.
            MotionEvent.ACTION_DOWN -> return startRecording()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopRecording()
        }
        return true
    }

    private fun startRecording(): Boolean {
        val current = contact ?: return false
        val permissions = PermissionManager.getInstance()
        if (!permissions.hasRecordAudioPermission(this)) {
            // The request only asks; the user must press the microphone again once it is granted.
            permissions.requestRecordAudioPermission(this, "", 5014)
            return false
        }
        if (!permissions.hasStoragePermissions(this)) {
            permissions.requestStoragePermissions(this, "", 5002)
            return false
        }
        // A random name keeps recordings apart in the contact's media folder.
        val path = ImageLoader.getFilePath(UUID.randomUUID().toString() + ".3gp", current.id.toString(), ImageType.MEDIA, true)
        audioRecorder = AudioRecorder.create(path)
        audioRecorder?.visualizer = findViewById<VisualizerView>(R.id.audioVisualizer)
        audioRecorder?.startRecording()
        findViewById<View>(R.id.rlAudioVisualizerContainer).visibility = View.VISIBLE
        return true
    }

    private fun stopRecording() {
        val recorder = audioRecorder ?: return
        // Cleared first, so a second UP or CANCEL does nothing.
        audioRecorder = null
        recorder.stopRecording()
        findViewById<View>(R.id.rlAudioVisualizerContainer).visibility = View.GONE
        val seconds = recorder.durationSeconds
        // A recording under one second is not sent. Example: 75 s gives "1:15".
        if (seconds > 0) {
            val conversation = newMessage(MessageType.AUDIO, ConversationKind.OUTGOING)
            conversation.mediaPath = recorder.fileName
            conversation.duration = String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60)
            send(conversation)
        }
    }

    /**
     * An incoming call: "call now" rings at once; a later time is stored as a schedule (its code is
     * the dialog's next code) and an alarm opens the call screen then.
     */
    private fun showCallScheduleDialog(isVideo: Boolean) {
        val type = if (isVideo) ReceiveCallEntity.CallType.VIDEO else ReceiveCallEntity.CallType.AUDIO
        // lateinit lets the listener read the dialog's pendingCount once it is called.
        lateinit var dialog: VideoCallScheduleDialog
        dialog = VideoCallScheduleDialog.newInstance(System.currentTimeMillis(), null, type, object : VideoCallScheduleDialog.ScheduleListener {
            override fun onScheduled(callTime: Long, callType: ReceiveCallEntity.CallType, answerNow: Boolean) {
                val extras = callBundle(isVideo, true)
                // Answering now only opens the call; nothing is stored or scheduled.
                if (answerNow) return ActivityLauncher.openCall(this@ConversationActivity, extras)
                val schedule = ReceiveCallEntity()
                schedule.callDate = callTime
                // Without a contact nothing is stored or scheduled.
                schedule.refContactId = contact?.id ?: return
                // The same code is the PendingIntent request code, so each code has its own alarm
                // and a repeated code replaces the earlier one through FLAG_UPDATE_CURRENT.
                schedule.scheduleCode = dialog.pendingCount
                schedule.callType = callType
                AppDatabase2.scheduleCall(applicationContext, schedule)
                extras.putInt("SCHEDULE_CODE", schedule.scheduleCode)
                val intent = Intent(applicationContext, CallActivity::class.java).putExtras(extras)
                (getSystemService(ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, callTime,
                    PendingIntent.getActivity(applicationContext, schedule.scheduleCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
        })
        dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
    }

    /**
     * One row on its way into the chat: after [typingAt] ms the contact types (an incoming row shows
     * the typing bubble and "typing..."), at [storeAt] ms the row is stored as a message of this
     * chat, and then [done] runs.
     */
    private inner class Play(var row: ConversationEntity, typingAt: Long, storeAt: Long, done: () -> Unit) {
        /**
         * The bubble this play added, so cancel removes exactly that one.
         */
        private var typing: ConversationEntity? = null
        /**
         * Outgoing rows get no bubble.
         */
        private val type = Runnable { if (row.kind == ConversationKind.INCOMING) typing = showTyping(row.senderId) }
        private val arrive = Runnable {
            // Removes the bubble and, when storeAt came first, the typing step that has not run
            // yet.
            cancel()
            storeMessage(row)
            done()
        }

        init {
            // Negative delays become 0 and run at once.
            handler.postDelayed(type, typingAt.coerceAtLeast(0))
            handler.postDelayed(arrive, storeAt.coerceAtLeast(0))
        }

        /**
         * Calling it again does nothing more; the callbacks are gone and typing is null.
         */
        fun cancel() {
            handler.removeCallbacks(type)
            handler.removeCallbacks(arrive)
            typing?.let { hideTyping(it) }
            typing = null
        }
    }

    /**
     * The script plays from its first row, each row after its typing time; a new start replaces a
     * script still playing.
     */
    private fun playScript() {
        val current = contact ?: return
        val script = AppDatabase2.AutoConversationDao.getConversations(current.id, this)
        // A one-shot observer: it removes itself on the first list, so later database changes do
        // not restart the script.
        script.observe(this, object : Observer<List<AutoConversationEntity>> {
            override fun onChanged(value: List<AutoConversationEntity>) {
                script.removeObserver(this)
                // Stops the step of a script still playing; that chain ends since its done never
                // runs.
                scriptStep?.cancel()
                playScriptRow(value, 0)
            }
        })
    }

    private fun playScriptRow(rows: List<AutoConversationEntity>, index: Int) {
        // Past the last row the chain stops.
        val row = rows.getOrNull(index) ?: return
        // Date rows arrive at once, with no typing.
        val seconds = if (row.kind == ConversationKind.DATE) 0L else typingSeconds(row)
        // Typing shows at once and the row arrives after its typing time.
        scriptStep = Play(row, 0, seconds * 1000) {
            // Each step's done starts the next, so rows play strictly one after another.
            played(row) { AppDatabase2.AutoConversationDao.delete(this, row) }
            playScriptRow(rows, index + 1)
        }
    }

    /**
     * The typing time the advanced script screen gives a message: a text's length in ms, held to
     * 2000..8000, in whole seconds; any other message 3 s.
     */
    private fun typingSeconds(row: ConversationEntity): Long {
        val text = row.text
        if (row.messageType != MessageType.TEXT || text.isNullOrEmpty()) return 3
        // Example: a 300-character text gives 2000, that is 2 s; 5500 characters give 5 s.
        return text.length.toLong().coerceIn(2000, 8000) / 1000
    }

    /**
     * A sent text is answered by each word reply that has one of its words, or the whole text, as
     * a trigger word: after its message delay the reply types for its typing time.
     */
    private fun answer(text: String) {
        val current = contact ?: return
        // Shared by every word query, so a reply matching several words plays once.
        val answered = HashSet<Long>()
        // Example: "Hi, how's it?" gives Hi, how's, it and the whole text; with lowercase forms
        // and duplicates removed that is six queries.
        val words = text.split(Regex("[^\\p{L}\\p{N}']+")).filter { it.isNotEmpty() } + text.trim()
        for (word in words.flatMap { listOf(it, it.lowercase(Locale.getDefault())) }.distinct()) {
            val replies = DatabaseRepository.getInstance(this).observeWordTriggeredConversations(current.id, word)
            replies.observe(this, object : Observer<List<AdvancedAutoConversationEntity>> {
                override fun onChanged(value: List<AdvancedAutoConversationEntity>) {
                    // One-shot, like the script observer.
                    replies.removeObserver(this)
                    value.filter { answered.add(it.id) }.forEach { reply ->
                        Play(reply, reply.endDelay * 1000, (reply.endDelay + reply.startDelay) * 1000) {
                            played(reply) { AppDatabase2.ConversationRepository.delete(this@ConversationActivity, reply) }
                        }
                    }
                }
            })
        }
    }

    /**
     * A time reply comes at its time of day (seconds after midnight), the next one from now, and
     * types for its typing time before it.
     */
    private fun scheduleTimeReply(reply: AdvancedAutoConversationEntity) {
        // A reply without a time is never scheduled.
        val seconds = reply.scheduledTime ?: return
        val now = System.currentTimeMillis()
        val time = Calendar.getInstance()
        time.timeInMillis = now
        // Example: 30600 s gives 8, 30 and 0, that is 8:30:00.
        time.set(Calendar.HOUR_OF_DAY, (seconds / 3600).toInt())
        time.set(Calendar.MINUTE, (seconds % 3600 / 60).toInt())
        time.set(Calendar.SECOND, (seconds % 60).toInt())
        time.set(Calendar.MILLISECOND, 0)
        // A time already reached today, or exactly now, moves to tomorrow.
        if (time.timeInMillis <= now) time.add(Calendar.DAY_OF_MONTH, 1)
        val at = time.timeInMillis - now
        lateinit var play: Play
        // Typing starts startDelay seconds before arrival, or at once when that is already past.
        play = Play(reply, at - reply.startDelay * 1000, at) {
            // play.row, not reply, since the observer may have swapped in an edited row.
            val row = play.row as AdvancedAutoConversationEntity
            // Removed before rescheduling; the repeat puts a new timer under the same id.
            timeReplies.remove(row.id)
            played(row) { AppDatabase2.ConversationRepository.delete(this, row) }
            // Only an explicit false stops the repeat; the next one lands a day later, since
            // today's time has passed.
            if (SettingsManager.getInstance().repeatEnabled != false) scheduleTimeReply(row)
        }
        timeReplies[reply.id] = play
    }

    /**
     * Without Repeat a played row is used up ([consume]); the script screens hear of it either way.
     */
    private fun played(row: ConversationEntity, consume: () -> Unit) {
        // Only an explicit false consumes the row; null keeps it.
        if (SettingsManager.getInstance().repeatEnabled == false) consume()
        DataChangeObservable.getInstance().notifyChanged(row)
    }

    /**
     * A played row is stored as the user's own messages are, at the time it is played.
     */
    private fun storeMessage(row: ConversationEntity) {
        // A missing type or kind becomes a text or an incoming message.
        val conversation = newMessage(row.messageType ?: MessageType.TEXT, row.kind ?: ConversationKind.INCOMING)
        if (conversation.messageType == MessageType.IMAGE || conversation.messageType == MessageType.VIDEO) {
            // For pictures and videos the row's text becomes the caption, falling back to its own
            // caption.
            conversation.caption = row.text ?: row.caption
        } else {
            conversation.text = row.text
        }
        conversation.mediaPath = row.mediaPath
        conversation.videoUri = row.videoUri
        conversation.duration = row.duration
        conversation.senderId = row.senderId
        ConversationIntentService.enqueueAdd(this, conversation)
    }

    private fun showTyping(senderId: Long): ConversationEntity {
        val typing = newMessage(MessageType.TYPING, ConversationKind.INCOMING)
        typing.text = getString(R.string.typing)
        typing.senderId = senderId
        // Kept in both lists: typingRows so each reload appends it again, conversations so it
        // shows now.
        typingRows.add(typing)
        conversations.add(typing)
        adapter?.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.rvConversation).scrollToPosition(conversations.size - 1)
        bindHeader()
        return typing
    }

    private fun hideTyping(typing: ConversationEntity) {
        // Removed from both lists, matching showTyping.
        typingRows.remove(typing)
        conversations.remove(typing)
        adapter?.notifyDataSetChanged()
        bindHeader()
    }
}
