package com.tellavio.fakechat.fakenger.converters

import androidx.room.TypeConverter
import java.util.Date

/**
 * Room stores Date as epoch milliseconds, and null maps to null in both directions.
 */
class DateConverter {

    // Convert Date to Long (timestamp)
    @TypeConverter
    fun dateToMillis(date: Date?): Long? = date?.time

    // Convert Long (timestamp) to Date
    @TypeConverter
    fun millisToDate(millis: Long?): Date? = millis?.let { Date(it) }

}
