/*
 * Room DAO that exposes scheduled incoming calls as LiveData, earliest scheduled_time first,
 * together with their count, and deletes them by id or by state.
 */
package com.tellavio.fakechat.fakenger.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.tellavio.fakechat.fakenger.models.ReceiveCallSchedule

@Dao
interface ReceiveCallScheduleDao {
    @Query("SELECT * FROM receive_call_schedule_table ORDER BY scheduled_time")
    fun observeAll(): LiveData<List<ReceiveCallSchedule>>

    @Query("SELECT COUNT(*) FROM receive_call_schedule_table")
    fun observeCount(): LiveData<Int>

    @Query("DELETE FROM receive_call_schedule_table WHERE d_id = :id")
    fun deleteById(id: Long)

    /**
     * Removes every schedule row in that state in one statement.
     */
    @Query("DELETE FROM receive_call_schedule_table WHERE state = :state")
    fun deleteByState(state: Int)
}
