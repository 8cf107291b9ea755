/*
 * Room DAO over conversation_table, whose message rows belong to a contact through contact_id. It
 * writes rows singly or in batches, deletes them by id, by contact or by entity, and flags them as
 * archived. It reads them either synchronously or as LiveData that Room refreshes when a table
 * changes, and observeForContact also joins contact_table.
 */
package com.tellavio.fakechat.fakenger.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity

@Dao
interface ConversationDao {
    /**
     * Returns the row id Room assigned to the inserted message.
     */
    @Insert
    fun insert(conversation: ConversationEntity): Long

    @Insert
    fun insertConversations(conversations: List<ConversationEntity>)

    @Update
    fun update(conversation: ConversationEntity)

    @Update
    fun updateAll(conversation: List<ConversationEntity>)

    @Delete
    fun deleteAll(conversations: List<ConversationEntity>)

    @Query("DELETE FROM conversation_table WHERE conversation_id = :id")
    fun deleteById(id: Long)

    /**
     * Removes every message of one contact in a single statement, and a contact with no messages
     * leaves the table unchanged.
     */
    @Query("DELETE FROM conversation_table WHERE contact_id = :contactId")
    fun deleteConversationsOfContact(contactId: Long)

    /**
     * Runs synchronously and returns an empty list when no row has that type.
     */
    @Query("SELECT * FROM conversation_table WHERE type = :type")
    fun getConversationsOfType(type: Int): List<ConversationEntity>

    /**
     * Sets only the flag, so the row stays in the table and still shows up in every read in this
     * DAO, none of which filters on archived.
     */
    @Query("UPDATE conversation_table SET archived = 1 WHERE conversation_id = :id")
    fun archiveById(id: Long)

    /**
     * The INNER JOIN drops messages whose contact_id matches no contact row, and rows come newest
     * first by date.
     */
    @Query(
            "SELECT " +
                "contact_table.status AS status," +
                "contact_table.phone AS phone," +
                "contact_table.name AS name," +
                "contact_table.d_id AS d_id," +
                "conversation_table.conversation_id AS conversation_id," +
                "conversation_table.text AS text, " +
                "conversation_table.date AS date, " +
                "conversation_table.kind AS kind, " +
                "conversation_table.type AS type, " +
                "conversation_table.contact_id AS contact_id, " +
                "conversation_table.media_text AS media_text, " +
                "conversation_table.media_file AS media_file, " +
                "conversation_table.total_size AS total_size, " +
                "conversation_table.downloaded_size AS downloaded_size, " +
                "conversation_table.file_type AS file_type, " +
                "conversation_table.file_state AS file_state, " +
                "conversation_table.file_extension AS file_extension, " +
                "conversation_table.forward AS forward, " +
                "conversation_table.latitude AS latitude, " +
                "conversation_table.longitude AS longitude, " +
                "conversation_table.duration AS duration, " +
                "conversation_table.starred AS starred, " +
                "conversation_table.group_id AS group_id, " +
                "conversation_table.message_id AS message_id, " +
                "conversation_table.key_id AS key_id, " +
                "conversation_table.network_status as network_status, " +
                "conversation_table.timestamp as timestamp, " +
                "conversation_table.videoUri AS videoUri, " +
                "conversation_table.isDeleted AS isDeleted, " +
                "conversation_table.isEdited AS isEdited, " +
                "conversation_table.pinned AS pinned, " +
                "conversation_table.replyToText AS replyToText, " +
                "conversation_table.likeCount AS likeCount, " +
                "conversation_table.likedByFriend AS likedByFriend, " +
                "conversation_table.likedByMe AS likedByMe, " +
                "conversation_table.archived AS archived, " +
                "conversation_table.signal_report as signal_report " +
                "FROM contact_table " +
                "INNER JOIN " +
                "conversation_table " +
                "ON " +
                "contact_table.d_id = conversation_table.contact_id " +
                "WHERE conversation_table.contact_id = :contactId " +
                "ORDER BY date DESC"
    )
    /**
     * Room re-queries this whenever contact_table or conversation_table changes, because the query
     * reads both.
     */
    fun observeForContact(contactId: Long): LiveData<List<ConversationEntity>>

    /**
     * Returns whole rows (text, date, kind and type named once more). With limit
     * 20, this returns the 20 newest rows across all contacts. This is a blocking call.
     */
    @Query(
        "SELECT *, " +
            "conversation_table.text AS text, " +
            "conversation_table.date AS date, " +
            "conversation_table.kind AS kind, " +
            "conversation_table.type AS type " +
            "FROM conversation_table " +
            "ORDER BY date DESC " +
            "LIMIT :limit"
    )
    fun getRecent(limit: Int): List<ConversationEntity>
}
