/*
 * Room DAO for group membership rows, which are read per group as LiveData sorted by member_id.
 * Inserts use REPLACE, so inserting a member whose primary key already exists overwrites that row
 * instead of failing, and updates and deletes match by primary key.
 */
package com.tellavio.fakechat.fakenger.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity

@Dao
interface GroupMemberDao {
    @Query("SELECT * FROM group_members_table WHERE group_id = :groupId ORDER BY member_id ASC")
    fun observeForGroup(groupId: Long): LiveData<List<GroupMemberEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(member: GroupMemberEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(members: List<GroupMemberEntity>)

    @Update
    fun updateGroupMembers(members: List<GroupMemberEntity>)

    @Delete
    fun delete(member: GroupMemberEntity)

    @Delete
    fun deleteAll(members: List<GroupMemberEntity>)
}
