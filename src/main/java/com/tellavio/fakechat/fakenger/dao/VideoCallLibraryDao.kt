package com.tellavio.fakechat.fakenger.dao

import androidx.lifecycle.LiveData
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity

/**
 * The video library table. AppDatabase hands out the hand-written VideoCallLibraryDaoImpl for it.
 */
interface VideoCallLibraryDao {
    fun insert(videoCallLibraryEntity: VideoCallLibraryEntity): Long

    fun update(videoCallLibraryEntity: VideoCallLibraryEntity)

    fun delete(videoCallLibraryEntity: VideoCallLibraryEntity)

    fun getAllVideoCalls(): LiveData<List<VideoCallLibraryEntity>>

    fun getVideoCallById(videoLibraryId: Long): LiveData<VideoCallLibraryEntity?>
}
