/*
 * Room maps the class to group_members_table through its getters and setters, and Parcelable lets
 * a member travel between screens. The parcel constructor must read the fields in exactly the
 * order writeToParcel writes them: id, groupId, contactId, rowId, name, color, profileImage. Any
 * change to one of the two sequences has to be made in the other as well.
 */
package com.tellavio.fakechat.fakenger.room.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A member of a group chat. groupId is the group's contact id; contactId is the contact the member
 * was picked from, or -1 for a member made by hand.
 */
@Entity(tableName = "group_members_table")
public class GroupMemberEntity implements Parcelable {

    /**
     * Stored as member_id; because of autoGenerate, a member inserted with id 0 gets a new id from
     * Room.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "member_id")
    private long id;

    @ColumnInfo(name = "group_id")
    private long groupId;

    /**
     * A boxed Long so it can be null. That is why the parcel code uses writeValue and readValue
     * for it rather than the long methods.
     */
    private Long contactId = -1L;

    private long rowId;

    private String name;

    private int color;

    private String profileImage;

    public GroupMemberEntity() {
    }

    @Ignore
    protected GroupMemberEntity(Parcel in) {
        id = in.readLong();
        groupId = in.readLong();
        // readValue gives back null when null was written, so a null contactId survives the trip.
        contactId = (Long) in.readValue(Long.class.getClassLoader());
        rowId = in.readLong();
        name = in.readString();
        color = in.readInt();
        profileImage = in.readString();
    }

    /**
     * The flags are not used. Name and profileImage may be null, since writeString and readString
     * carry null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(groupId);
        dest.writeValue(contactId);
        dest.writeLong(rowId);
        dest.writeString(name);
        dest.writeInt(color);
        dest.writeString(profileImage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GroupMemberEntity> CREATOR = new Creator<GroupMemberEntity>() {
        @Override
        public GroupMemberEntity createFromParcel(Parcel in) {
            return new GroupMemberEntity(in);
        }

        @Override
        public GroupMemberEntity[] newArray(int size) {
            return new GroupMemberEntity[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }
}
