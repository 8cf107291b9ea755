/*
 * Room DAO over contact_table, with one read that joins each contact to its newest conversation
 * row to build the chat list. Plain list reads run synchronously on the caller's thread, and Room
 * re-queries the LiveData reads when a table they read changes. insert returns the new row id, and
 * update and delete match rows by primary key.
 */
package com.tellavio.fakechat.fakenger.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.tellavio.fakechat.fakenger.models.ContactConversation
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity

@Dao
interface ContactDao {
    @Insert
    fun insert(contact: ContactEntity): Long

    @Update
    fun update(contact: ContactEntity)

    @Query("SELECT * FROM contact_table")
    fun observeAll(): LiveData<List<ContactEntity>>

    @Query("SELECT * FROM contact_table")
    fun getAll(): List<ContactEntity>

    /**
     * Runs the same query as getAll, and both block the calling thread.
     */
    @Query("SELECT * FROM contact_table")
    fun loadAll(): List<ContactEntity>

    /**
     * Contacts are keyed by the d_id column, and the LiveData holds null while no contact has that
     * id.
     */
    @Query("SELECT * FROM contact_table WHERE d_id = :id")
    fun observeById(id: Long): LiveData<ContactEntity>

    @Transaction
    @Query(
        "SELECT " +
                "contact_table.status AS status," +
                "contact_table.phone AS phone," +
                "contact_table.name AS name," +
                "contact_table.d_id AS d_id," +
                "contact_table.profilePic AS profilePic," +
                "contact_table.lastSeen AS lastSeen," +
                "contact_table.activeStatus AS activeStatus," +
                "contact_table.lastMessage AS lastMessage," +
                "contact_table.photo AS photo," +
                "contact_table.thumbnail AS thumbnail," +
                "contact_table.bio AS bio," +
                "contact_table.nickname AS nickname," +
                "contact_table.messageUnread AS messageUnread," +
                "contact_table.isBlocked AS isBlocked," +
                "contact_table.isVisible AS isVisible," +
                "contact_table.color AS color," +
                "contact_table.isPinned AS isPinned," +
                "contact_table.lastMessageId AS lastMessageId," +
                "contact_table.isGroup AS isGroup," +
                "contact_table.isMale AS isMale," +
                "contact_table.videoCallLibraryId AS videoCallLibraryId," +
                "contact_table.memberOne AS memberOne," +
                "contact_table.memberTwo AS memberTwo," +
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
                "WHERE " +
                "conversation_table.date = (SELECT MAX(date) from conversation_table WHERE conversation_table.contact_id = contact_table.d_id) " +
                "ORDER BY date DESC" +
                ""
    )
    fun observeConversations(): LiveData<List<ContactConversation>>

    @Delete
    fun delete(contact: ContactEntity)
}
