/*
 * Gives the app one shared access point to its Room database and wraps its DAOs for contacts,
 * conversations, group members, auto and advanced auto conversations, trigger words, scheduled
 * received calls, video call library items and statuses. Every data method reaches the database
 * through getDatabase, which builds it lazily under a lock and rebuilds it if it was closed; that
 * AppDatabase reference is the only state the methods share. Observe methods return Room LiveData,
 * while get, insert, update and delete methods run synchronously on the calling thread.
 * ContactLoadTask runs one contact load on an AsyncTask background thread and hands the result to
 * a listener on the main thread. Most writes catch and print exceptions instead of throwing.
 * Composite saves write the parent row first and then give child rows its id, as saveContact does
 * for group members and saveAdvancedAutoConversationBundle does for trigger words.
 */
package com.tellavio.fakechat.fakenger.room.db

import android.content.Context
import android.os.AsyncTask
import androidx.lifecycle.LiveData
import androidx.room.Room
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
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

/**
 * Process-wide singleton: the constructor is private, so instances come only from getInstance,
 * which always passes the application context rather than an Activity's.
 */
class DatabaseRepository private constructor(

    private val context: Context
) {

    /**
     * Built on first use by getDatabase and replaced there whenever it is found closed; read and
     * written only under the repository's own lock.
     */
    private var appDatabase: AppDatabase? = null

    companion object {

        /**
         * Volatile so a thread that skips the synchronized block in getInstance still sees a fully
         * constructed repository that another thread published.
         */
        @Volatile
        private var instance: DatabaseRepository? = null

        /**
         * Double-checked locking: the unlocked read keeps later calls cheap, and the second check
         * inside the lock stops two threads that both saw null from creating two repositories.
         */
        fun getInstance(context: Context): DatabaseRepository {
            return instance ?: synchronized(this) {
                instance ?: createRepository(
                    context.applicationContext
                ).also { repository ->
                    instance = repository
                }
            }
        }

        /**
         * Only construction path used by getInstance, and it receives the application context
         * passed from there.
         */
        private fun createRepository(context: Context): DatabaseRepository {
            return DatabaseRepository(context)
        }
    }

    /**
     * Loads the whole contact list off the main thread and delivers it to a listener on the main
     * thread. favoritesOnly true uses the DAO's loadAll query and false uses getAll.
     */
    class ContactLoadTask constructor(
        appContext: Context,
        private val favoritesOnly: Boolean,
        contactLoadListener: OnContactsLoadedListener
    ) : AsyncTask<Void, Void, List<ContactEntity>>() {

        /**
         * Held weakly so a queued or running task does not keep its listener alive; if the
         * listener has been collected by the time the load finishes, the result is dropped.
         */
        private val listenerRef: WeakReference<OnContactsLoadedListener>? =
            WeakReference(contactLoadListener)
        /**
         * Reduced to the application context so the task holds no reference to a shorter-lived
         * Context.
         */
        private var appContext: Context = appContext.applicationContext

        /**
         * Runs on the AsyncTask worker thread. The blocking DAO calls belong here because the Room
         * builder in getDatabase does not enable main-thread queries, so calling them on the main
         * thread would throw.
         */
        override fun doInBackground(vararg params: Void?): List<ContactEntity> {
            return when {
                favoritesOnly -> getInstance(appContext).getAllContacts()
                else -> getInstance(appContext).getRawContacts()
            }
        }

        /**
         * Called on the main thread with the list returned by doInBackground.
         */
        override fun onPostExecute(contactEntities: List<ContactEntity>) {
            super.onPostExecute(contactEntities)
            // Both safe calls are needed: if the weak reference has been cleared, get() returns
            // null and no callback is made.
            listenerRef?.get()?.onContactsLoaded(contactEntities)
        }

        /**
         * Callback contract for ContactLoadTask; onContactsLoaded runs on the main thread.
         */
        interface OnContactsLoadedListener {
            fun onContactsLoaded(contacts: List<ContactEntity>)
        }
    }

    /**
     * Every repository method obtains the database here. Locking on the repository makes
     * concurrent callers share a single build.
     */
    fun getDatabase(): AppDatabase {
        return synchronized(this) {
            // (Re)build the database when it was never created or has been closed
            if (appDatabase == null || !appDatabase!!.isOpen) {
                // The name "my-database" and the registered migrations 1 to 2, 2 to 3 and 3 to 4
                // define which on-disk versions can be opened. No destructive fallback is
                // configured, so Room fails to open a database whose version has no migration path
                // here.
                appDatabase = Room.databaseBuilder(
                    context,
                    AppDatabase::class.java, "my-database"
                ).addMigrations(
                    AppDatabaseMigrations.MIGRATION_1_2,
                    AppDatabaseMigrations.MIGRATION_2_3,
                    AppDatabaseMigrations.MIGRATION_3_4
                ).build()
            }
            // Not null at this point, because the check above has just assigned it under the same
            // lock.
            appDatabase!!
        }
    }

    /**
     * Contacts
     */
    fun saveContact(contactEntity: ContactEntity, members: List<GroupMemberEntity>?) {
        // Upserts a contact and then its group members. An id of 0 means the contact is new: it is
        // inserted, and the generated id becomes the members' groupId. Any other id updates the
        // contact in place and keeps that id.
        try {
            // insertContact returns the new row id, or 0 if its own insert failed. For example, a
            // new contact stored as row 15 yields 15 here, and every member then gets groupId 15.
            val contactId: Long = if (contactEntity.id == 0L) {
                insertContact(contactEntity)
            } else {
                val id = contactEntity.id
                updateContact(contactEntity)
                id
            }
            // A null or empty member list leaves existing members as they are; nothing is deleted
            // here.
            if (members != null && members.isNotEmpty()) {
                val updateMembers: MutableList<GroupMemberEntity> =
                    ArrayList<GroupMemberEntity>()
                val insertMembers: MutableList<GroupMemberEntity> =
                    ArrayList<GroupMemberEntity>()
                for (member in members) {
                    // Overwritten on every member, including existing ones, so members are always
                    // attached to this contact's id even if they held another groupId.
                    member.groupId = contactId
                    // Each member is sorted by its id: 0 goes to insert and any other id goes to
                    // update. Updates run before inserts.
                    if (member.id == 0L) {
                        insertMembers.add(member)
                    } else {
                        updateMembers.add(member)
                    }
                }
                if (updateMembers.size > 0) {
                    updateGroupMembers(updateMembers)
                }
                if (insertMembers.size > 0) {
                    insertGroupMembers(insertMembers)
                }
            }
        } catch (e: Exception) {
            // Exceptions are printed and swallowed, so callers cannot tell from this method
            // whether the save succeeded. insertContact and updateContact also catch their own
            // failures, so those never reach this handler.
            e.printStackTrace()
        }
    }

    /**
     * Inserts a contact and also writes a HEADER-kind conversation row for it. Returns the new
     * contact id.
     */
    fun insertContact(contactEntity: ContactEntity): Long {
        // Stays 0 when the insert throws. The header below is still attempted with that value, and
        // callers such as saveContact receive 0.
        var contactId: Long = 0
        try {
            contactId = getDatabase().contactDao().insert(contactEntity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // A fresh conversation of kind HEADER, stamped with the current time. saveConversation
            // inserts it unless its conversationId is above 0.
            val header = ConversationEntity()
            header.contactId = contactId
            // time and date are both taken from the current clock at the moment the contact is
            // created.
            header.time = Calendar.getInstance().time
            header.date = Date(System.currentTimeMillis())
            header.kind = ConversationEntity.ConversationKind.HEADER
            saveConversation(header)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return contactId
    }

    fun updateContact(contactEntity: ContactEntity) {
        try {
            // Update by the entity's primary key; failures are printed and swallowed.
            getDatabase().contactDao().update(contactEntity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun deleteContact(contactEntity: ContactEntity) {
        try {
            // Delete by the entity's primary key; failures are printed and swallowed.
            getDatabase().contactDao().delete(contactEntity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getRawContacts(): List<ContactEntity> {
        // Blocking query with no try/catch, so failures reach the caller. Run it off the main
        // thread, as ContactLoadTask does.
        return getDatabase().contactDao().getAll()
    }

    fun getAllContacts(): List<ContactEntity> {
        // Blocking like getRawContacts but uses the DAO's loadAll query; ContactLoadTask selects
        // this one when favoritesOnly is true.
        return getDatabase().contactDao().loadAll()
    }

    fun observeContacts(): LiveData<List<ContactEntity>> {
        // Room LiveData: the query runs off the main thread and emits again whenever the observed
        // tables change.
        return getDatabase().contactDao().observeAll()
    }


    fun observeContact(id: Long): LiveData<ContactEntity> {
        // Emits the contact with this id and emits again whenever the observed tables change.
        return getDatabase().contactDao().observeById(id)
    }

    /**
     * Conversations
     */
    fun insertConversations(conversationEntities: List<ConversationEntity>) {
        try {
            // Bulk insert in one DAO call; failures are printed and swallowed.
            getDatabase().conversationDao().insertConversations(conversationEntities)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateConversations(conversationEntities: List<ConversationEntity>) {
        try {
            // Bulk update by primary key; failures are printed and swallowed.
            getDatabase().conversationDao().updateAll(conversationEntities)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getConversationsOfType(type: Int): List<ConversationEntity> {
        // Blocking query filtered by an integer type code; exceptions are not caught here.
        return getDatabase().conversationDao().getConversationsOfType(type)
    }

    fun observeConversations(contactId: Long): LiveData<List<ConversationEntity>> {
        // Emits the conversation rows for one contact, including the HEADER row that insertContact
        // writes.
        return getDatabase().conversationDao().observeForContact(contactId)
    }

    /**
     * Upsert for one conversation: null input is ignored, and a conversationId above 0 counts as
     * stored. For example, id 42 updates row 42, while id 0 inserts a new row.
     */
    fun saveConversation(conversation: ConversationEntity?) {
        if (conversation == null) {
            return
        }

        try {
            if (conversation.conversationId > 0) {
                updateConversation(conversation)
            } else {
                getDatabase().conversationDao().insert(conversation)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateConversation(conversationEntity: ConversationEntity) {
        try {
            // Used by saveConversation for rows that are already stored; failures are printed and
            // swallowed.
            getDatabase().conversationDao().update(conversationEntity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearConversations(contactId: Long) {
        try {
            // Removes the conversations of the given contact through a single DAO call.
            getDatabase().conversationDao().deleteConversationsOfContact(contactId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun deleteConversation(conversationId: Long) {
        try {
            // Deletes a single conversation by its id; failures are printed and swallowed.
            getDatabase().conversationDao().deleteById(conversationId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Group Members
     */
    fun insertGroupMember(groupMemberEntity: GroupMemberEntity) {
        try {
            // Single insert; saveContact uses the bulk insertGroupMembers instead.
            getDatabase().groupMemberDao().insert(groupMemberEntity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun insertGroupMembers(groupMemberEntities: List<GroupMemberEntity>) {
        try {
            // Called by saveContact with the members whose id was 0, after their groupId has been
            // set.
            getDatabase().groupMemberDao().insertAll(groupMemberEntities)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateGroupMembers(groupMemberEntity: List<GroupMemberEntity>) {
        try {
            // Called by saveContact with members that already have an id.
            getDatabase().groupMemberDao().updateGroupMembers(groupMemberEntity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun deleteGroupMember(groupMemberEntity: GroupMemberEntity) {
        try {
            // Deletes one member by its primary key; failures are printed and swallowed.
            getDatabase().groupMemberDao().delete(groupMemberEntity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun observeGroupMembers(contactId: Long): LiveData<List<GroupMemberEntity>> {
        // The group key is the contact id, matching the groupId that saveContact writes into each
        // member.
        return getDatabase().groupMemberDao().observeForGroup(contactId)
    }

    /**
     * Auto Conversations
     */
    fun observeAutoConversations(contactId: Long): LiveData<List<AutoConversationEntity>> {
        // Passes the contact id to the DAO's observeForConversation query.
        return getDatabase().autoConversationDao().observeForConversation(contactId)
    }

    fun observeAutoConversation(conversationId: Long): LiveData<AutoConversationEntity> {
        // Emits one auto conversation by its id.
        return getDatabase().autoConversationDao().observeById(conversationId)
    }

    fun insertAutoConversations(conversationEntities: List<AutoConversationEntity>) {
        try {
            // Bulk insert in one DAO call; failures are printed and swallowed.
            getDatabase().autoConversationDao().insertAutoConversations(conversationEntities)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateAutoConversations(conversationEntities: List<AutoConversationEntity>) {
        try {
            // Bulk update by primary key; failures are printed and swallowed.
            getDatabase().autoConversationDao().updateAll(conversationEntities)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same upsert rule as saveConversation: null is ignored, an id above 0 updates and anything
     * else inserts.
     */
    fun saveAutoConversation(autoConversation: AutoConversationEntity?) {
        if (autoConversation == null) {
            return
        }

        try {
            if (autoConversation.id > 0) {
                updateAutoConversation(autoConversation)
            } else {
                getDatabase().autoConversationDao().insert(autoConversation)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateAutoConversation(conversationEntity: AutoConversationEntity) {
        try {
            // Update by primary key; used by saveAutoConversation for stored rows.
            getDatabase().autoConversationDao().update(conversationEntity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun deleteAutoConversationEntity(conversationEntity: AutoConversationEntity) {
        try {
            // Deletes by entity, whereas deleteAutoConversation below deletes by id.
            getDatabase().autoConversationDao().delete(conversationEntity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun deleteAutoConversation(autoConversationId: Long) {
        try {
            // Deletes by id only, so the caller does not need a loaded entity.
            getDatabase().autoConversationDao().deleteById(autoConversationId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Advanced auto conversations
     */

    fun observeAdvancedAutoConversations(contactId: Long): LiveData<List<AdvancedAutoConversation>> {
        // Emits the AdvancedAutoConversation bundles for one contact.
        return getDatabase().advancedAutoConversationDao().getAutoConversationsLive(contactId)
    }

    fun observeTimeTriggeredConversations(
        contactId: Long,
        createdAfter: Long
    ): LiveData<List<AdvancedAutoConversationEntity>> {
        // Always filters on TriggerType.TIME. createdAfter is passed straight to the DAO as a
        // Long.
        return getDatabase().advancedAutoConversationDao().getAutoConversationsByTimeLive(
            contactId, createdAfter, AdvancedAutoConversationEntity.TriggerType.TIME
        )
    }

    fun observeWordTriggeredConversations(
        contactId: Long,
        word: String
    ): LiveData<List<AdvancedAutoConversationEntity>> {
        // Always filters on TriggerType.WORD and matches the given word for this contact.
        return getDatabase().advancedAutoConversationDao().getAutoConversationsByWordLive(
            contactId, word, AdvancedAutoConversationEntity.TriggerType.WORD
        )
    }

    fun observeConversationsByTrigger(
        contactId: Long, triggerType: AdvancedAutoConversationEntity.TriggerType
    ): LiveData<List<AdvancedAutoConversationEntity>> {
        // General form of the two queries above, with the trigger type chosen by the caller.
        return getDatabase().advancedAutoConversationDao()
            .getAutoConversationsByTypeLive(contactId, triggerType)
    }

    fun observeAdvancedAutoConversation(
        conversationId: Long
    ): LiveData<AdvancedAutoConversationEntity> {
        // Emits one advanced auto conversation entity by its id.
        return getDatabase().advancedAutoConversationDao()
            .getAdvancedConversationLiveById(conversationId)
    }

    fun insertAdvancedAutoConversations(conversationEntities: List<AdvancedAutoConversationEntity>) {
        // Bulk insert of entities only; trigger words are not written here.
        try {
            getDatabase().advancedAutoConversationDao()
                .insertAdvancedConversations(conversationEntities)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Saves an advanced auto conversation together with its trigger words. A null bundle or a null
     * advancedConversation does nothing.
     */
    fun saveAdvancedAutoConversationBundle(bundle: AdvancedAutoConversation?) {
        if (bundle == null) {
            return
        }
        try {
            val conversation =
                bundle.advancedConversation

            if (conversation != null) {
                // A positive id means the row is stored and is updated. Otherwise it is inserted,
                // and the id the insert returns, or -1 on failure, replaces conversationId.
                var conversationId = conversation.id
                if (conversationId > 0) {
                    updateAdvancedAutoConversation(conversation)
                } else {
                    conversationId = insertAdvancedAutoConversation(conversation)
                }

                // Trigger words are written only when the parent has a usable id, so a failed
                // insert (-1) leaves all of them unsaved.
                if (conversationId > 0) {
                    val triggerWords = bundle.triggerWords
                    if (triggerWords != null && triggerWords.isNotEmpty()) {
                        val insertTriggers: MutableList<AutoConversationTriggerWordEntity> =
                            ArrayList<AutoConversationTriggerWordEntity>()
                        val updateTriggers: MutableList<AutoConversationTriggerWordEntity> =
                            ArrayList<AutoConversationTriggerWordEntity>()
                        for (triggerWord in triggerWords) {
                            // Only new words, with id 0 or below, are pointed at the parent. For
                            // example, words with ids 0, 0 and 7 give two inserts carrying the
                            // parent id and one update that keeps its own autoConversationId.
                            if (triggerWord.id <= 0) {
                                triggerWord.autoConversationId = conversationId
                                insertTriggers.add(triggerWord)
                            } else {
                                // A stored word keeps its row and is updated below.
                                updateTriggers.add(triggerWord)
                            }
                        }
                        // Either list may be empty; both helpers skip empty lists. They do not
                        // catch, so a failure here lands in the outer catch after the parent row
                        // has already been written.
                        insertTriggerWords(insertTriggers)
                        updateTriggerWords(updateTriggers)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Bulk insert of the parent entities from several bundles. Null entities are skipped and
     * trigger words are ignored.
     */
    fun saveAdvancedAutoConversations(conversations: List<AdvancedAutoConversation>?) {
        try {
            if (conversations != null && conversations.isNotEmpty()) {
                val entities: MutableList<AdvancedAutoConversationEntity> =
                    ArrayList<AdvancedAutoConversationEntity>()
                for (conversation in conversations) {
                    val entity = conversation.advancedConversation
                    if (entity != null) {
                        entities.add(entity)
                    }
                }
                if (entities.size > 0) {
                    // Every collected entity goes to the insert call whatever its id; the DAO's
                    // conflict handling decides what an entity with an existing id does.
                    insertAdvancedAutoConversations(entities)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the new row id only when a row is actually inserted. It returns -1 for null input,
     * for an entity with an id above 0 (which is updated instead), and when the insert throws.
     */
    fun insertAdvancedAutoConversation(conversation: AdvancedAutoConversationEntity?): Long {
        if (conversation == null) {
            return -1
        }
        try {
            if (conversation.id > 0) {
                updateAdvancedAutoConversation(conversation)
            } else {
                // The id Room generates for the inserted row, for example 12, is what
                // saveAdvancedAutoConversationBundle attaches to new trigger words.
                return getDatabase().advancedAutoConversationDao()
                    .insertAdvancedConversation(conversation)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1
    }

    fun updateAdvancedAutoConversation(conversationEntity: AdvancedAutoConversationEntity) {
        try {
            // Update by primary key; failures are printed and swallowed.
            getDatabase().advancedAutoConversationDao().updateAdvancedConversation(conversationEntity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun deleteAdvancedAutoConversationEntity(conversationEntity: AdvancedAutoConversationEntity) {
        try {
            // Deletes by entity; failures are printed and swallowed.
            getDatabase().advancedAutoConversationDao().deleteAdvancedConversation(conversationEntity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun deleteAdvancedAutoConversation(conversationId: Long) {
        try {
            // Deletes by id; failures are printed and swallowed.
            getDatabase().advancedAutoConversationDao().deleteAdvancedConversationById(conversationId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Auto conversation trigger words
     */
    fun insertTriggerWords(triggerWords: List<AutoConversationTriggerWordEntity>?) {
        // Null or empty lists are skipped. Unlike most writes here there is no try/catch, so DAO
        // exceptions reach the caller.
        if (triggerWords != null && triggerWords.isNotEmpty()) {
            getDatabase().triggerWordDao().insertTriggerWords(triggerWords)
        }
    }

    fun updateTriggerWords(triggerWords: List<AutoConversationTriggerWordEntity>?) {
        if (triggerWords != null && triggerWords.isNotEmpty()) {
            // Same empty guard as insertTriggerWords, and failures propagate in the same way.
            getDatabase().triggerWordDao().updateTriggerWords(triggerWords)
        }
    }

    fun deleteTriggerWords(triggerWords: List<AutoConversationTriggerWordEntity>?) {
        if (triggerWords != null && triggerWords.isNotEmpty()) {
            // Same empty guard, and failures reach the caller.
            getDatabase().triggerWordDao().deleteTriggerWords(triggerWords)
        }
    }

    /**
     * LiveData observers
     */
    fun observeContactConversations(): LiveData<List<ContactConversation>> {
        // Served by the contact DAO even though it emits ContactConversation rows.
        return getDatabase().contactDao().observeConversations()
    }

    /**
     * Receive call schedules
     */
    fun observeReceiveCallSchedules(): LiveData<List<ReceiveCallSchedule>> {
        // Emits the scheduled incoming calls as ReceiveCallSchedule values.
        return getDatabase().receiveCallScheduleDao().observeAll()
    }

    fun observeScheduleCount(): LiveData<Int> {
        // Emits a row count, which is refreshed together with the list above after
        // insertReceiveCallSchedule commits.
        return getDatabase().receiveCallScheduleDao().observeCount()
    }

    fun deleteReceiveCallSchedule(id: Long) {
        try {
            // Deletes a single schedule by its id; failures are printed and swallowed.
            getDatabase().receiveCallScheduleDao().deleteById(id)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun deleteReceiveCallSchedulesByType(type: Int) {
        try {
            // The value called type here is passed to the DAO's deleteByState as is.
            getDatabase().receiveCallScheduleDao().deleteByState(type)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Video call library
     */
    fun observeVideoCallLibrary(): LiveData<List<VideoCallLibraryEntity>> {
        // Emits every video call library entry.
        return getDatabase().videoCallLibraryDao().getAllVideoCalls()
    }

    fun observeVideoCallLibraryItem(videoLibraryId: Long): LiveData<VideoCallLibraryEntity?> {
        // Emits null when no item has this id.
        return getDatabase().videoCallLibraryDao().getVideoCallById(videoLibraryId)
    }

    fun insertVideoCallLibraryItem(entity: VideoCallLibraryEntity) {
        // Blocking, with no try/catch, so failures reach the caller; this applies to all three
        // writes in this section.
        getDatabase().videoCallLibraryDao().insert(entity)
    }

    fun updateVideoCallLibraryItem(entity: VideoCallLibraryEntity) {
        // Update by primary key; blocking, and failures reach the caller.
        getDatabase().videoCallLibraryDao().update(entity)
    }

    fun deleteVideoCallLibraryItem(entity: VideoCallLibraryEntity) {
        // Delete by primary key; blocking, and failures reach the caller.
        getDatabase().videoCallLibraryDao().delete(entity)
    }

    /**
     * Statuses
     */
    fun observeStatuses(): LiveData<List<Status>> {
        // Emits every status as a Status value.
        return getDatabase().statusDao().observeAll()
    }

    /**
     * A null statusId returns null instead of a LiveData, so callers must check before observing.
     */
    fun observeStatus(statusId: Long?): LiveData<Status?>? {
        val dao = getDatabase().statusDao()
        return statusId?.let { dao.observeById(it) }
    }

    fun observeLatestStatus(): LiveData<Status?> {
        // Observable form of getLatestStatus.
        return getDatabase().statusDao().observeLatest()
    }

    fun insertStatus(entity: StatusEntity): Long {
        // Returns the row id from the DAO and does not catch, so failures reach the caller.
        return getDatabase().statusDao().insertStatus(entity)
    }

    fun deleteStatus(entity: StatusEntity) {
        try {
            // Deletes one status; failures are printed and swallowed.
            getDatabase().statusDao().deleteStatus(entity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getLatestStatus(): Status? {
        // Blocking read of the same latest status that observeLatestStatus emits; exceptions are
        // not caught.
        return getDatabase().statusDao().getLatest()
    }

    fun insertStatusEntries(entity: List<StatusEntryEntity>) {
        try {
            // Delegates to the DAO's replaceEntries, so the replace behaviour is defined there.
            getDatabase().statusDao().replaceEntries(entity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun insertStatusEntry(entity: StatusEntryEntity): Long {
        // Returns the new entry's row id; failures reach the caller.
        return getDatabase().statusDao().insertEntry(entity)
    }

    fun updateStatusEntry(entity: StatusEntryEntity) {
        try {
            // Update by primary key; failures are printed and swallowed.
            getDatabase().statusDao().updateEntry(entity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun deleteStatusEntry(entity: StatusEntryEntity) {
        try {
            // Delete by primary key; failures are printed and swallowed.
            getDatabase().statusDao().deleteEntry(entity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearStatuses() {
        try {
            // Entries are deleted before statuses. Both calls share one try and no transaction, so
            // if deleteAllEntries throws, deleteAll is skipped. If deleteAll throws, the entries
            // stay deleted.
            getDatabase().statusDao().run {
                deleteAllEntries()
                deleteAll()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Saves a scheduled incoming call; the schedule DAO has no insert of its own. Room's
     * transaction lets the schedule list and count observers see the new row.
     */
    fun insertReceiveCallSchedule(schedule: ReceiveCallEntity) {
        try {
            // Inside runInTransaction the INSERT commits as a unit, and a failure rolls back
            // before the catch prints it.
            getDatabase().runInTransaction {
                // Values are bound to the four placeholders in order. callType is stored as its
                // enum ordinal, or null when unset. For example, the enum's second constant is
                // written as 1, so reordering the enum changes what stored rows mean.
                getDatabase().openHelper.writableDatabase.execSQL(
                    "INSERT INTO receive_call (callDate, refContactId, scheduleCode, callType) VALUES (?, ?, ?, ?)",
                    arrayOf<Any?>(schedule.callDate, schedule.refContactId, schedule.scheduleCode, schedule.callType?.ordinal)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
