/*
 * Gives screen code one entry point for each kind of data, grouped into nested objects, and passes
 * every call to the DatabaseRepository singleton for the given context. Reads come straight back
 * as the repository's LiveData, so observers see later writes once they land. Writes are wrapped
 * by write into a queued task and return at once, with nothing to wait on. Since every write goes
 * through that one queue, two writes issued one after the other reach the repository in that
 * order. A loop over a list stays inside a single task.
 */
package com.tellavio.fakechat.fakenger.room.db

import android.content.Context
import android.os.AsyncTask
import androidx.lifecycle.LiveData
import com.tellavio.fakechat.fakenger.models.AdvancedAutoConversation
import com.tellavio.fakechat.fakenger.models.ContactConversation
import com.tellavio.fakechat.fakenger.models.ReceiveCallSchedule
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationTriggerWordEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntryEntity
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity

/**
 * The screens' way into the database: each call goes to DatabaseRepository. Writes run one after
 * another on AsyncTask's serial executor, off the main thread; reads return Room's LiveData.
 */
object AppDatabase2 {
    /**
     * Returns the object itself, so callers that go through instance and callers that use the
     * object directly reach the same functions.
     */
    val instance get() = this

    /**
     * The repository is looked up again on every call rather than kept, so this object holds no
     * Context.
     */
    private fun repo(context: Context) = DatabaseRepository.getInstance(context)

    /**
     * The task is a lambda with DatabaseRepository as receiver, so inside each caller's braces the
     * repository's methods are called without a prefix.
     */
    private fun write(context: Context, task: DatabaseRepository.() -> Unit) {
        // The repository is fetched on the caller's thread before queueing, so only the task body
        // runs on the background thread.
        val repository = repo(context)
        // AsyncTask.execute posts to the serial executor: tasks run one at a time in submission
        // order, and nothing reports completion or failure back to the caller.
        AsyncTask.execute { repository.task() }
    }

    fun getAllContacts(context: Context): LiveData<List<ContactEntity>> = repo(context).observeContacts()

    fun getContact(context: Context, contactId: Long): LiveData<ContactEntity> = repo(context).observeContact(contactId)

    fun getContactConversations(context: Context): LiveData<List<ContactConversation>> =
        repo(context).observeContactConversations()

    fun insertContact(context: Context, contact: ContactEntity) = write(context) { insertContact(contact) }

    /**
     * Passing null as the members saves the contact alone, unlike saveGroup.
     */
    fun saveContact(context: Context, contact: ContactEntity) = write(context) { saveContact(contact, null) }

    /**
     * A null contact is ignored and nothing is queued.
     */
    fun updateContact(context: Context, contact: ContactEntity?) {
        if (contact != null) write(context) { updateContact(contact) }
    }

    fun removeContact(context: Context, contact: ContactEntity) = write(context) { deleteContact(contact) }

    /**
     * Stores a group with its members: a new group is inserted, an existing one updated.
     */
    fun saveGroup(context: Context, group: ContactEntity, members: List<GroupMemberEntity>) =
        write(context) { saveContact(group, members) }

    /**
     * Without a group, the members alone are stored.
     */
    fun saveGroupMembers(context: Context, group: ContactEntity?, members: List<GroupMemberEntity>) {
        // With a group, the members go in through saveGroup in the same task as the group. Without
        // one, they are inserted as given, keeping whatever groupId they carry.
        if (group != null) saveGroup(context, group, members) else write(context) { insertGroupMembers(members) }
    }

    /**
     * A new entity carrying just memberId is handed to deleteGroupMember; its other fields keep
     * their defaults.
     */
    fun deleteMemberById(context: Context, memberId: Long) =
        write(context) { deleteGroupMember(GroupMemberEntity().apply { id = memberId }) }

    fun updateConversation(context: Context, conversation: ConversationEntity?) {
        if (conversation != null) write(context) { updateConversation(conversation) }
    }

    fun updateConversations(context: Context, conversations: List<ConversationEntity>) =
        write(context) { updateConversations(conversations) }

    /**
     * Each conversation is deleted by its conversationId, one after another inside one queued
     * task. An empty list queues a task that does nothing.
     */
    fun deleteConversations(context: Context, conversations: List<ConversationEntity>) =
        write(context) { conversations.forEach { deleteConversation(it.conversationId) } }

    /**
     * Group member reads and writes, reached through instance or directly, like the outer object.
     */
    object GroupMemberStore {
        val instance get() = this

        fun getGroupMembers(context: Context, groupId: Long): LiveData<List<GroupMemberEntity>> =
            repo(context).observeGroupMembers(groupId)

        fun insertGroupMember(context: Context, member: GroupMemberEntity) = write(context) { insertGroupMember(member) }

        fun deleteMember(context: Context, member: GroupMemberEntity) = write(context) { deleteGroupMember(member) }
    }

    object GroupMemberDao {
        /**
         * Returns the same LiveData as GroupMemberStore.getGroupMembers.
         */
        fun getMembers(context: Context, groupId: Long) = GroupMemberStore.getGroupMembers(context, groupId)
    }

    /**
     * Auto conversations: a stored one (id > 0) is updated, a new one inserted.
     */
    object AutoConversationDao {
        /**
         * Note the parameter order: contactId comes first and context last, unlike the outer
         * functions.
         */
        fun getConversations(contactId: Long, context: Context): LiveData<List<AutoConversationEntity>> =
            repo(context).observeAutoConversations(contactId)

        fun loadAutoConversation(id: Long, context: Context): LiveData<AutoConversationEntity> =
            repo(context).observeAutoConversation(id)

        fun save(context: Context, conversation: AutoConversationEntity) = write(context) { saveAutoConversation(conversation) }

        /**
         * All conversations are saved in list order in one task, each going through
         * saveAutoConversation.
         */
        fun saveAll(context: Context, conversations: List<AutoConversationEntity>) =
            write(context) { conversations.forEach { saveAutoConversation(it) } }

        /**
         * Another name for saveAll.
         */
        fun saveAutoConversations(context: Context, conversations: List<AutoConversationEntity>) = saveAll(context, conversations)

        fun delete(context: Context, conversation: AutoConversationEntity) =
            write(context) { deleteAutoConversationEntity(conversation) }
    }

    /**
     * Advanced auto conversations: save, insert and saveConversation update a stored one (id > 0)
     * and insert a new one.
     */
    object ConversationRepository {
        fun getConversations(contactId: Long, context: Context): LiveData<List<AdvancedAutoConversation>> =
            repo(context).observeAdvancedAutoConversations(contactId)

        fun load(id: Long, context: Context): LiveData<AdvancedAutoConversationEntity> =
            repo(context).observeAdvancedAutoConversation(id)

        /**
         * Stores the conversation and then its trigger words.
         */
        fun save(context: Context, model: AdvancedAutoConversation) =
            write(context) { saveAdvancedAutoConversationBundle(model) }

        fun saveConversation(context: Context, conversation: AdvancedAutoConversationEntity) =
            write(context) { insertAdvancedAutoConversation(conversation) }

        /**
         * Same as saveConversation.
         */
        fun insertConversation(context: Context, conversation: AdvancedAutoConversationEntity) =
            saveConversation(context, conversation)

        fun delete(context: Context, conversation: AdvancedAutoConversationEntity?) {
            if (conversation != null) write(context) { deleteAdvancedAutoConversationEntity(conversation) }
        }

        fun deleteConversation(context: Context, conversation: AdvancedAutoConversationEntity) = delete(context, conversation)

        /**
         * Models whose advancedConversation is null are skipped; the rest are deleted one by one
         * in one task.
         */
        fun deleteAll(context: Context, conversations: List<AdvancedAutoConversation>) =
            write(context) { conversations.forEach { it.advancedConversation?.let { c -> deleteAdvancedAutoConversationEntity(c) } } }
    }

    object TriggerWordRepository {
        /**
         * Deletes the stored trigger words that the user took off a conversation.
         */
        fun deleteAll(context: Context, removedWords: List<AutoConversationTriggerWordEntity>) =
            write(context) { deleteTriggerWords(removedWords) }
    }

    object CallScheduler {
        fun getSchedules(context: Context): LiveData<List<ReceiveCallSchedule>> = repo(context).observeReceiveCallSchedules()

        /**
         * The number of stored schedules, kept current through LiveData rather than read once.
         */
        fun observeCallCount(context: Context): LiveData<Int> = repo(context).observeScheduleCount()

        /**
         * Removes one schedule by its receiveCallId, the primary key, whereas
         * deleteSchedulesWithCode goes by scheduleCode.
         */
        fun cancelSchedule(context: Context, receiveCallId: Long) = write(context) { deleteReceiveCallSchedule(receiveCallId) }

        /**
         * The call of this schedule code has come: its schedule entry is done and removed.
         */
        fun deleteSchedulesWithCode(context: Context, scheduleCode: Int) =
            write(context) { deleteReceiveCallSchedulesByType(scheduleCode) }
    }

    object VideoLibraryRepository {
        fun getVideos(context: Context): LiveData<List<VideoCallLibraryEntity>> = repo(context).observeVideoCallLibrary()

        /**
         * Adding and deleting a video are queued like the other writes, so getVideos observers see
         * the change only after the task has run.
         */
        fun addVideo(context: Context, video: VideoCallLibraryEntity) = write(context) { insertVideoCallLibraryItem(video) }

        fun deleteVideo(context: Context, video: VideoCallLibraryEntity) = write(context) { deleteVideoCallLibraryItem(video) }
    }

    object StatusDatabase {
        fun getAllStatuses(context: Context): LiveData<List<Status>> = repo(context).observeStatuses()

        fun latestStatus(context: Context): LiveData<Status?> = repo(context).observeLatestStatus()

        /**
         * The type lets the returned LiveData itself be null, not only its value, so callers check
         * both.
         */
        fun statusById(context: Context, statusId: Long?): LiveData<Status?>? = repo(context).observeStatus(statusId)

        fun insertStatus(context: Context, status: StatusEntity) = write(context) { insertStatus(status) }

        fun deleteEntity(context: Context, status: StatusEntity?) {
            if (status != null) write(context) { deleteStatus(status) }
        }

        fun clearAll(context: Context) = write(context) { clearStatuses() }

        fun insertEntry(context: Context, entry: StatusEntryEntity) = write(context) { insertStatusEntry(entry) }

        /**
         * Unlike the other functions here, the context may be null; then nothing is deleted.
         */
        fun deleteEntries(context: Context?, entries: List<StatusEntryEntity>) {
            if (context != null) write(context) { entries.forEach { deleteStatusEntry(it) } }
        }

        fun updateEntry(context: Context, entry: StatusEntryEntity) = write(context) { updateStatusEntry(entry) }

        fun deleteEntry(context: Context, entry: StatusEntryEntity) = write(context) { deleteStatusEntry(entry) }
    }

    /**
     * Thin forwards into StatusDatabase, so both names reach the same reads and writes.
     */
    object StatusRepository {
        fun getStatus(context: Context, statusId: Long?): LiveData<Status?>? = StatusDatabase.statusById(context, statusId)

        fun updateStatusEntry(context: Context, entry: StatusEntryEntity) = StatusDatabase.updateEntry(context, entry)
    }

    /**
     * Stores a call schedule (its scheduleCode is the request code of the call's alarm).
     */
    fun scheduleCall(context: Context, schedule: ReceiveCallEntity) = write(context) { insertReceiveCallSchedule(schedule) }
}
