/*
 * Checks the static helpers on AppDatabase2 and the DatabaseRepository against a real Room
 * database under Robolectric. Each test writes through a helper, calls flush(), reads back with
 * await(), and compares texts, ids and order. It covers contacts, groups, chat messages, auto
 * replies, trigger words, statuses, call schedules and library videos. Reads assume query orders
 * the assertions pin down, such as newest message first with the contact's header last.
 */
package com.tellavio.fakechat.fakenger.room

import com.tellavio.fakechat.fakenger.await
import com.tellavio.fakechat.fakenger.flush
import com.tellavio.fakechat.fakenger.newContact
import android.os.AsyncTask
import com.tellavio.fakechat.fakenger.models.AdvancedAutoConversation
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.db.DatabaseRepository
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationTriggerWordEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntryEntity
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppDatabase2Test {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so getInstance is called on every use rather than once at construction.
     */
    private val repository get() = DatabaseRepository.getInstance(context)

    /**
     * Repository writes run on AsyncTask's executor, then flush() is called, the same step the
     * static helpers' writes take before any read-back.
     */
    private fun inBackground(task: () -> Unit) {
        AsyncTask.execute(task)
        flush()
    }

    /**
     * Creating a contact also yields a HEADER conversation row for it. Saving the same object
     * again updates the stored row by id.
     */
    @Test
    fun savesContactWithHeaderAndUpdatesItOnSave() {
        val contact = newContact("Ann")
        // single fails unless exactly one conversation row points at this contact.
        val row = AppDatabase2.getContactConversations(context).await()!!.single { it.contact?.id == contact.id }
        assertEquals(ConversationEntity.ConversationKind.HEADER, row.getConversationKind())

        contact.name = "Anna"
        AppDatabase2.instance.saveContact(context, contact)
        flush()
        assertEquals("Anna", AppDatabase2.getContact(context, contact.id).await()?.name)
    }

    @Test
    fun savesGroupWithMembersAndUpdatesStoredMembers() {
        val group = newContact("Team")
        val members = listOf("Bo", "Cy").map { GroupMemberEntity().apply { name = it } }
        // The first save inserts both members in list order.
        AppDatabase2.instance.saveGroup(context, group, members)
        flush()
        val stored = AppDatabase2.GroupMemberStore.getGroupMembers(context, group.id).await()!!
        assertEquals(listOf("Bo", "Cy"), stored.map { it.name })

        stored[0].name = "Bob"
        // The stored members carry ids, so this save renames Bo in place and the list stays at
        // two.
        AppDatabase2.instance.saveGroup(context, group, stored)
        flush()
        assertEquals(listOf("Bob", "Cy"), AppDatabase2.GroupMemberStore.getGroupMembers(context, group.id).await()!!.map { it.name })
    }

    @Test
    fun storesChatMessagesLikesAndDeletes() {
        val contact = newContact("Dee")
        val messages = listOf("hi", "there").mapIndexed { i, text ->
            ConversationEntity().apply {
                contactId = contact.id
                this.text = text
                // Message i is stamped now + 1000·(i+1) ms, so "hi" is 1 s and "there" 2 s ahead,
                // putting "there" first when newest leads.
                date = Date(System.currentTimeMillis() + 1000L * (i + 1))
                kind = ConversationEntity.ConversationKind.OUTGOING
            }
        }
        inBackground { repository.insertConversations(messages) }
        val stored = repository.observeConversations(contact.id).await()!!
        // The trailing null is the contact's HEADER row, which has no text and sorts after both
        // messages.
        assertEquals(listOf("there", "hi", null), stored.map { it.text })

        stored[0].likeCount = 3
        AppDatabase2.updateConversations(context, mutableListOf(stored[0]))
        // The update and the delete are both queued before a single flush().
        AppDatabase2.deleteConversations(context, arrayListOf(stored[1]))
        flush()
        val after = repository.observeConversations(contact.id).await()!!
        // Only "hi" is gone. The liked message and the header remain, and the like count of 3
        // persists.
        assertEquals(listOf("there", null), after.map { it.text })
        assertEquals(3, after[0].likeCount)
    }

    @Test
    fun savesUpdatesAndDeletesAutoConversations() {
        val contact = newContact("Eve")
        val dao = AppDatabase2.AutoConversationDao
        // saveAll stores both replies, which come back in insertion order.
        dao.saveAll(context, listOf("a", "b").map { AutoConversationEntity().apply { contactId = contact.id; text = it } })
        flush()
        val stored = dao.getConversations(contact.id, context).await()!!
        assertEquals(listOf("a", "b"), stored.map { it.text })

        stored[0].text = "a2"
        // stored[0] has an id, so save updates "a" to "a2" instead of adding a row. "b" is then
        // deleted.
        dao.save(context, stored[0])
        dao.delete(context, stored[1])
        flush()
        assertEquals(listOf("a2"), dao.getConversations(contact.id, context).await()!!.map { it.text })
    }

    @Test
    fun savesAdvancedConversationWithItsTriggerWords() {
        val contact = newContact("Fay")
        val repo = AppDatabase2.ConversationRepository
        // One WORD-triggered reply is stored together with its two trigger words in a single save
        // call.
        repo.save(context, AdvancedAutoConversation().apply {
            advancedConversation = AdvancedAutoConversationEntity(text = "hello").apply {
                contactId = contact.id
                triggerType = AdvancedAutoConversationEntity.TriggerType.WORD
            }
            triggerWords = listOf(AutoConversationTriggerWordEntity(text = "hi"), AutoConversationTriggerWordEntity(text = "yo"))
        })
        flush()
        val saved = repo.getConversations(contact.id, context).await()!!.single()
        assertEquals("hello", saved.advancedConversation?.text)
        assertEquals(listOf("hi", "yo"), saved.triggerWords?.map { it.text })

        // Saving again keeps the stored words and adds the new one; a removed word goes.
        saved.triggerWords = saved.triggerWords!! + AutoConversationTriggerWordEntity(text = "hey")
        repo.save(context, saved)
        // The list is now hi, yo, hey, so index 1 removes "yo" and leaves "hi" and "hey".
        AppDatabase2.TriggerWordRepository.deleteAll(context, listOf(saved.triggerWords!![1]))
        flush()
        val words = repo.getConversations(contact.id, context).await()!!.single().triggerWords
        assertEquals(listOf("hi", "hey"), words?.map { it.text })
    }

    @Test
    fun storesStatusEntriesUpdatesDeletesAndClears() {
        val statuses = AppDatabase2.StatusDatabase
        // Entries attach to this status through remoteId 42, matching its localId.
        statuses.insertStatus(context, StatusEntity(localId = 42, createdAt = Date()))
        listOf("one", "two").forEach {
            statuses.insertEntry(context, StatusEntryEntity(remoteId = 42, title = it, createdAt = Date()))
        }
        flush()
        // statusById returns a nullable source, hence the first !!. Entries come back in insertion
        // order.
        val entries = statuses.statusById(context, 42)!!.await()!!.entries!!
        assertEquals(listOf("one", "two"), entries.map { it.title })
        assertTrue(statuses.getAllStatuses(context).await()!!.any { it.entity?.localId == 42L })

        entries[0].viewCount = 5
        statuses.updateEntry(context, entries[0])
        statuses.deleteEntry(context, entries[1])
        flush()
        // The status is read back through StatusRepository this time. Only "one" remains, with its
        // view count of 5.
        val left = AppDatabase2.StatusRepository.getStatus(context, 42)!!.await()!!.entries!!
        assertEquals(listOf("one" to 5), left.map { it.title to it.viewCount })

        statuses.clearAll(context)
        flush()
        // After clearAll, the list query returns an empty list, not null.
        assertEquals(emptyList<Any>(), statuses.getAllStatuses(context).await())
    }

    @Test
    fun listsAndCancelsCallSchedules() {
        val contact = newContact("Gus")
        // Raw SQL on the open helper's writable database adds a call row with callDate 1000, the
        // contact's id, code 7 and type 1.
        repository.getDatabase().openHelper.writableDatabase.execSQL(
            "INSERT INTO receive_call (callDate, refContactId, scheduleCode, callType) VALUES (?, ?, ?, ?)",
            arrayOf<Any>(1000L, contact.id, 7, 1)
        )
        val schedule = AppDatabase2.CallScheduler.getSchedules(context).await()!!.single()
        // ReceiveCallDaoImpl fills the schedule by position: name, time, picture, contact id, id, code, type.
        assertEquals("Gus", schedule.contactName)
        assertEquals(1000L, schedule.scheduledTime)
        assertEquals(contact.id, schedule.contactId)
        assertEquals(7, schedule.scheduleCode)

        // Cancelling by receiveCallId removes the row, so both the list and the scheduled-call
        // count drop to zero.
        AppDatabase2.CallScheduler.cancelSchedule(context, schedule.receiveCallId)
        flush()
        assertEquals(emptyList<Any>(), AppDatabase2.CallScheduler.getSchedules(context).await())
        assertEquals(0, repository.observeScheduleCount().await())
    }

    @Test
    fun addsAndDeletesLibraryVideos() {
        val library = AppDatabase2.VideoLibraryRepository
        listOf("first", "second").forEach { library.addVideo(context, VideoCallLibraryEntity().apply { videoName = it; videoUri = "content://$it" }) }
        flush()
        val videos = library.getVideos(context).await()!!
        // Videos list newest first, so "second", added last, leads.
        assertEquals(listOf("second", "first"), videos.map { it.videoName })

        // videos[0] is "second", so only first's URI is left.
        library.deleteVideo(context, videos[0])
        flush()
        assertEquals(listOf("content://first"), library.getVideos(context).await()!!.map { it.videoUri })
    }
}
