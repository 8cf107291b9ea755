/*
 * Room turns each annotated method into SQL on the advanced_auto_conversation table. The reads
 * pick out one contact's rows by trigger type, by date or by trigger word, and return LiveData
 * that Room refreshes whenever the table changes. The writes run on the calling thread. The word
 * lookup reaches the auto_trigger_words table through its autoConversationId column.
 */
package com.tellavio.fakechat.fakenger.data.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.tellavio.fakechat.fakenger.models.AdvancedAutoConversation
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity

/**
 * Advanced auto-conversation messages of a contact, with their trigger words.
 */
@Dao
interface AdvancedAutoConversationDao {
    /**
     * The result is the AdvancedAutoConversation model rather than the bare entity, and Room reads
     * it within one transaction.
     */
    @Transaction
    @Query("SELECT * FROM advanced_auto_conversation WHERE contact_id = :contactId")
    fun getAutoConversationsLive(contactId: Long): LiveData<List<AdvancedAutoConversation>>

    /**
     * The date test is strictly later: with createdAfter 1000, a row dated 1000 is left out and
     * one dated 1001 is kept.
     */
    @Query("SELECT * FROM advanced_auto_conversation WHERE contact_id = :contactId AND triggerType = :triggerType AND date > :createdAfter")
    fun getAutoConversationsByTimeLive(
        contactId: Long, createdAfter: Long, triggerType: AdvancedAutoConversationEntity.TriggerType
    ): LiveData<List<AdvancedAutoConversationEntity>>

    /**
     * A conversation is listed only once, however many of its trigger words equal the word,
     * because the subquery is matched with IN.
     */
    @Query(
        "SELECT * FROM advanced_auto_conversation WHERE contact_id = :contactId AND triggerType = :triggerType " +
            "AND id IN (SELECT autoConversationId FROM auto_trigger_words WHERE text = :word)"
    )
    fun getAutoConversationsByWordLive(
        contactId: Long, word: String, triggerType: AdvancedAutoConversationEntity.TriggerType
    ): LiveData<List<AdvancedAutoConversationEntity>>

    @Query("SELECT * FROM advanced_auto_conversation WHERE contact_id = :contactId AND triggerType = :triggerType")
    fun getAutoConversationsByTypeLive(
        contactId: Long, triggerType: AdvancedAutoConversationEntity.TriggerType
    ): LiveData<List<AdvancedAutoConversationEntity>>

    /**
     * When no row has that id, the LiveData emits null.
     */
    @Query("SELECT * FROM advanced_auto_conversation WHERE id = :id")
    fun getAdvancedConversationLiveById(id: Long): LiveData<AdvancedAutoConversationEntity>

    @Insert
    fun insertAdvancedConversations(conversations: List<AdvancedAutoConversationEntity>)

    /**
     * Returns the row id that Room gave the new row.
     */
    @Insert
    fun insertAdvancedConversation(conversation: AdvancedAutoConversationEntity): Long

    @Update
    fun updateAdvancedConversation(conversation: AdvancedAutoConversationEntity)

    @Delete
    fun deleteAdvancedConversation(conversation: AdvancedAutoConversationEntity)

    /**
     * An id with no row deletes nothing and raises no error.
     */
    @Query("DELETE FROM advanced_auto_conversation WHERE id = :id")
    fun deleteAdvancedConversationById(id: Long)
}
