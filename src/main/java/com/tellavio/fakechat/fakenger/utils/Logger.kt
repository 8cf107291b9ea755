/*
 * Sends debug and error text to Logcat under a tag made from the calling class name, and can also
 * append it to a text file on external storage. Behavior is fixed by the constant flags in the
 * companion object. File writing only happens when isFileLoggingEnabled is true. The log methods
 * return the message they were given so a caller can log and use a value in one expression, and
 * showToast does the same after showing a short toast.
 */
package com.tellavio.fakechat.fakenger.utils

import android.content.Context
import android.os.Environment
import android.util.Log
import android.widget.Toast
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

class Logger {
    companion object {
        private val isClassTagEnabled =  true
        private val logFileName = "Logger.txt"
        private val isFileLoggingEnabled = false
        private val isDebugEnabled = true
        private val isErrorEnabled = true

        @Synchronized
        private fun writeToFile(string: String) {
            try {
                val fileWriter =
                    FileWriter(Environment.getExternalStorageDirectory().toString() + File.separator + logFileName, true)
                val bufferedWriter = BufferedWriter(fileWriter)
                bufferedWriter.write("\n\n$string")

                bufferedWriter.newLine()
                bufferedWriter.close()
            } catch (ignore: Throwable) {
                ignore.printStackTrace()
            }

        }

        @Synchronized
        private fun logToFileIfEnabled(string: String) {
            if (!isFileLoggingEnabled) return

            writeToFile(string)
        }

        fun logDebug(msg: String): String {
            if (isDebugEnabled) {
                Log.d(callerTag, msg)
                logToFileIfEnabled("$callerTag : $msg")
            }

            return msg
        }

        fun logError(msg: String): String {
            if (isErrorEnabled) {
                Log.e(callerTag, msg)
                logToFileIfEnabled("$callerTag : $msg")
            }

            return msg
        }

        fun returnText(context: Context, text: String): String {
            return text
        }

        /**
         * Frame 0 is this getter and frame 1 is logDebug or logError, so frame 2 is the class that
         * called them. Read from anywhere else, the index points one frame further up. The class
         * name is appended with no separator.
         */
        val callerTag: String
            get() {
                var tag = "CCUNIQUE"
                if (isClassTagEnabled) {
                    val stackTraceElement = Exception().stackTrace[2]
                    tag += stackTraceElement.className
                }
                return tag
            }

        /**
         * The message is returned even when there is no context or the toast fails; a null message
         * shows nothing and returns null.
         */
        fun showToast(context: Context?, msg: String?): String? {
            return if (msg != null) {
                if (context != null) {
                    try {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    } catch (ignore: Throwable) {
                        ignore.printStackTrace()
                    }

                }
                msg
            } else null
        }
    }
}
