package com.tellavio.fakechat.fakenger.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.room.entities.StatusEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntryEntity

@Dao
interface StatusDao {
    @Insert
    fun insertStatus(status: StatusEntity): Long

    @Update
    fun updateStatus(statusEntity: StatusEntity)

    @Delete
    fun deleteStatus(status: StatusEntity)

    @Insert
    fun insertEntry(entry: StatusEntryEntity): Long

    @Update
    fun updateEntry(entry: StatusEntryEntity)

    /**
     * Returns one row per status, ordered by entry creation time, newest first. The LEFT JOIN
     * keeps statuses with no entries (listed last, with the add prompt); title and subtitle are the
     * contact's name and picture. visible is 1 when a status has at least one entry.
     * any_unviewed is 0 when any entry has viewed = 0.
     */
    @Query(
        "SELECT status_table.*, contact_table.name AS title, contact_table.profilePic AS subtitle, " +
            "COUNT(status_entries_table.d_id) > 0 as visible, " +
            "MIN(status_entries_table.viewed) as any_unviewed " +
            "FROM status_table " +
            "LEFT JOIN contact_table ON contact_table.d_id = status_table.remoteId " +
            "LEFT JOIN " +
            "status_entries_table " +
            "ON " +
            "status_table.d_id = status_entries_table.status_id " +
            "WHERE status_table.date > 86400000 " +
            "GROUP BY status_table.d_id " +
            "ORDER BY status_entries_table.created DESC"
    )
    fun observeAll(): LiveData<List<Status>>

    @Query(
        "SELECT status_table.* FROM status_table " +
            "INNER JOIN status_entries_table " +
            "ON " +
            "status_table.d_id = status_entries_table.status_id " +
            "WHERE " +
            "status_table.date > 86400000 " +
            "GROUP BY status_entries_table.status_id " +
            "ORDER BY status_entries_table.created DESC " +
            "LIMIT 1"
    )
    fun getLatest(): Status

    @Transaction
    @Query(
        "SELECT status_table.*, contact_table.name AS title, contact_table.profilePic AS subtitle " +
            "FROM status_table LEFT JOIN contact_table ON contact_table.d_id = status_table.remoteId " +
            "WHERE status_table.d_id = :id"
    )
    fun observeById(id: Long?): LiveData<Status?>

    /**
     * Removes every entry row for every status.
     */
    @Query("DELETE FROM status_entries_table")
    fun deleteAllEntries()

    @Query("DELETE FROM status_table")
    fun deleteAll()

    /**
     * This is a plain insert, so existing entries are not removed first. A duplicate key fails
     * under Room's default ABORT strategy.
     */
    @Insert
    fun replaceEntries(entries: List<StatusEntryEntity>)

    /**
     * Only the single newest status is emitted. The value is null when no status has entries.
     * title and subtitle are the contact's name and picture, as in observeAll.
     */
    @Transaction
    @Query(
        "SELECT status_table.*, contact_table.name AS title, contact_table.profilePic AS subtitle, " +
            "COUNT(status_entries_table.d_id) > 0 as visible " +
            "FROM status_table " +
            "LEFT JOIN contact_table ON contact_table.d_id = status_table.remoteId " +
            "INNER JOIN " +
            "status_entries_table " +
            "ON " +
            "status_table.d_id = status_entries_table.status_id " +
            "WHERE status_table.date > 86400000 " +
            "GROUP BY status_entries_table.status_id " +
            "ORDER BY status_entries_table.created DESC " +
            "LIMIT 1"
    )
    fun observeLatest(): LiveData<Status?>

    @Delete
    fun deleteEntry(entry: StatusEntryEntity)
}
