/*
 * A row of video_call_library held as a Room entity that can also travel in a Parcel. Room builds
 * instances with the no-argument constructor and fills them through the setters. A parcel rebuilds
 * them with the protected constructor, which reads the fields back in the order writeToParcel
 * writes them.
 */
package com.tellavio.fakechat.fakenger.room.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "video_call_library")
public class VideoCallLibraryEntity implements Parcelable {

    /**
     * An id of 0 means "not yet stored"; the DAO insert turns 0 into NULL so SQLite assigns the
     * key.
     */
    @PrimaryKey(autoGenerate = true)
    private long videoLibraryId;
    private String videoUri;
    private String thumbUrl;
    private String videoName;


    /**
     * Used by the DAO queries, which create an empty entity and then set each column.
     */
    public VideoCallLibraryEntity(){
    }

    public long getVideoLibraryId() {
        return videoLibraryId;
    }

    public void setVideoLibraryId(long videoLibraryId) {
        this.videoLibraryId = videoLibraryId;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public void setVideoUri(String videoUri) {
        this.videoUri = videoUri;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public static final Creator<VideoCallLibraryEntity> CREATOR = new Creator<VideoCallLibraryEntity>() {
        @Override
        public VideoCallLibraryEntity createFromParcel(Parcel in) {
            return new VideoCallLibraryEntity(in);
        }

        @Override
        public VideoCallLibraryEntity[] newArray(int size) {
            return new VideoCallLibraryEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order id, uri, thumb, name. The parcel constructor must read them in the
        // same order, or fields are swapped. writeString accepts null strings.
        dest.writeLong(videoLibraryId);
        dest.writeString(videoUri);
        dest.writeString(thumbUrl);
        dest.writeString(videoName);
    }

    @Ignore
    protected VideoCallLibraryEntity(Parcel in) {
        this.videoLibraryId = in.readLong();
        this.videoUri = in.readString();
        this.thumbUrl = in.readString();
        this.videoName = in.readString();
    }
}
