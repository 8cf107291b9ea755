/*
 * Room writes whole lists of trigger-word rows on the calling thread. Update and delete find each
 * row by its primary key, and a list element with no matching row changes nothing.
 */
package com.tellavio.fakechat.fakenger.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Update
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationTriggerWordEntity

/**
 * The trigger words of advanced auto conversations.
 */
@Dao
interface TriggerWordDao {
    @Insert
    fun insertTriggerWords(triggerWords: List<AutoConversationTriggerWordEntity>)

    @Update
    fun updateTriggerWords(triggerWords: List<AutoConversationTriggerWordEntity>)

    @Delete
    fun deleteTriggerWords(triggerWords: List<AutoConversationTriggerWordEntity>)
}
