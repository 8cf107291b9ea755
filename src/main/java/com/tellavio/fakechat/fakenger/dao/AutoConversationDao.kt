/*
 * Room DAO for rows of automessage_table: single and batch inserts, updates and deletes matched by
 * primary key, and LiveData reads by id or by contact. Room refreshes the LiveData reads whenever
 * the table changes, and the other calls run synchronously on the calling thread.
 */
package com.tellavio.fakechat.fakenger.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity

@Dao
interface AutoConversationDao {
    /**
     * Returns the row id Room assigned to the new row.
     */
    @Insert
    fun insert(autoMessageEntity: AutoConversationEntity): Long

    @Insert
    fun insertAutoConversations(entities: List<AutoConversationEntity>)

    @Update
    fun update(entity: AutoConversationEntity)

    @Update
    fun updateAll(entities: List<AutoConversationEntity>)

    @Query("SELECT * FROM automessage_table WHERE id = :id")
    fun observeById(id: Long): LiveData<AutoConversationEntity>

    /**
     * The conversationId argument is compared with the contact_id column.
     */
    @Query("SELECT * FROM automessage_table WHERE contact_id = :conversationId")
    fun observeForConversation(conversationId: Long): LiveData<List<AutoConversationEntity>>

    @Query("DELETE FROM automessage_table WHERE id = :id")
    fun deleteById(id: Long)

    @Delete
    fun delete(automessage: AutoConversationEntity)

    @Delete
    fun deleteAll(automessages: List<AutoConversationEntity>)
}
