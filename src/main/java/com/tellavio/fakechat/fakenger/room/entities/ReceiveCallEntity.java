/*
 * Room stores each scheduled call as a row of receive_call, built from the private fields through
 * their getters and setters. AppDatabase2.scheduleCall writes these rows, and its CallScheduler
 * removes them.
 */
package com.tellavio.fakechat.fakenger.room.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A scheduled incoming call from the contact refContactId at callDate (epoch ms). scheduleCode
 * identifies the schedule, e.g. for cancelling it.
 */
@Entity(tableName = "receive_call")
public class ReceiveCallEntity {

    public enum CallType {
        AUDIO, VIDEO;

        /**
         * Maps a stored ordinal back to a type: 1 gives VIDEO, while -1 or 2 fall outside the
         * array and give AUDIO.
         */
        public static CallType fromInt(int value) {
            return value >= 0 && value < values().length ? values()[value] : AUDIO;
        }
    }

    /**
     * A row inserted with id 0 gets its id from Room; CallScheduler.cancelSchedule takes this id.
     */
    @PrimaryKey(autoGenerate = true)
    private long receiveCallId;

    private long callDate;

    private long refContactId;

    private int scheduleCode;

    private CallType callType;

    public long getReceiveCallId() {
        return receiveCallId;
    }

    public void setReceiveCallId(long receiveCallId) {
        this.receiveCallId = receiveCallId;
    }

    public long getCallDate() {
        return callDate;
    }

    public void setCallDate(long callDate) {
        this.callDate = callDate;
    }

    public long getRefContactId() {
        return refContactId;
    }

    public void setRefContactId(long refContactId) {
        this.refContactId = refContactId;
    }

    public int getScheduleCode() {
        return scheduleCode;
    }

    public void setScheduleCode(int scheduleCode) {
        this.scheduleCode = scheduleCode;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }
}
