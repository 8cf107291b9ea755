/*
 * Checks and requests Android runtime permissions for storage, camera, microphone and contacts.
 * The has* checks ask ContextCompat whether a permission is granted and treat a null context as
 * not granted; hasRequiredPermissions and hasStoragePermissions combine them. Each request* method
 * first shows the caller's rationale message through Logger.returnText when the system says a
 * rationale is due, then calls ActivityCompat.requestPermissions with the caller's request code,
 * so the answer comes back to that activity's onRequestPermissionsResult. Instances hold no state,
 * and getInstance hands out one shared object.
 */
package com.tellavio.fakechat.fakenger.ads

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.tellavio.fakechat.fakenger.utils.Logger

class PermissionManager {

    companion object {
        @Volatile
        private var instance: PermissionManager? = null
        /**
         * Starts at 1004 and is read through getRequestCode; nothing here changes it, and the
         * request methods take their own requestCodeValue rather than this one.
         */
        private var requestCode = 1004

        private fun createInstance(): PermissionManager = PermissionManager()

        fun getInstance(): PermissionManager {
            var value = instance
            if (value == null) {
                synchronized(this) {
                    value = instance
                    if (value == null) {
                        value = createInstance()
                        instance = value
                    }
                }
            }
            return value!!
        }

        fun getRequestCode(): Int = requestCode
    }


    /**
     * With all set, both read storage and camera must be granted; without it, either one is
     * enough. Example: storage granted and camera denied gives false for all=true and true for
     * all=false. A null context gives false in both modes.
     */
    fun hasRequiredPermissions(context: Context?, all: Boolean): Boolean {
        if (context == null) {
            return false
        }

        return if (all) {
            hasReadStoragePermission(context) && hasCameraPermission(context)
        } else {
            hasReadStoragePermission(context) || hasCameraPermission(context)
        }
    }


    /**
     * Each has* check compares the result with PERMISSION_GRANTED, so anything other than granted
     * reads as false, and the null test short-circuits before the system call.
     */
    fun hasReadStoragePermission(context: Context?): Boolean = context != null &&
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

    fun hasWriteStoragePermission(context: Context?): Boolean = context != null &&
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Storage counts as held only when both write and read storage are granted.
     */
    fun hasStoragePermissions(context: Context?): Boolean {
        if (context != null) {
            return hasWriteStoragePermission(context) && hasReadStoragePermission(context)
        }

        return false
    }


    fun hasCameraPermission(context: Context?): Boolean = context != null &&
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

    fun hasRecordAudioPermission(context: Context?): Boolean = context != null &&
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED


    fun hasContactsPermission(context: Context?): Boolean = context != null &&
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED

    fun requestCameraPermission(
        fragmentActivity: FragmentActivity?,
        permissionRationaleMessage: String,
        requestCodeValue: Int
    ) {
        // A null activity turns the whole call into a no-op.
        fragmentActivity?.let {
            // shouldShowRequestPermissionRationale is true after the user has denied once without
            // choosing not to be asked again; only then is the message shown, and the request goes
            // out either way.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    it,
                    Manifest.permission.CAMERA
                )
            ) {
                val appContext = it.applicationContext

                Logger.returnText(appContext, permissionRationaleMessage)
            }

            // Camera and read storage are asked for in one request under the same code, so the
            // result callback gets both answers together.
            ActivityCompat.requestPermissions(
                it,
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                requestCodeValue
            )
        }
    }


    fun requestStoragePermissions(
        fragmentActivity: FragmentActivity,
        permissionRationaleMessage: String,
        requestCodeValue: Int
    ) {
        // Only read storage decides whether the rationale is shown, though both storage
        // permissions are requested below.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                fragmentActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            Logger.returnText(fragmentActivity.applicationContext, permissionRationaleMessage)
        }

        // Read and write storage share requestCodeValue, so the result handler has to look at each
        // entry in the grant array.
        ActivityCompat.requestPermissions(
            fragmentActivity,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            requestCodeValue
        )
    }

    fun requestRecordAudioPermission(
        fragmentActivity: FragmentActivity,
        permissionRationaleMessage: String,
        requestCodeValue: Int
    ) {
        // This follows the storage pattern for the microphone alone: the rationale is shown if
        // due, then RECORD_AUDIO is requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                fragmentActivity,
                Manifest.permission.RECORD_AUDIO
            )
        ) {
            Logger.returnText(fragmentActivity.applicationContext, permissionRationaleMessage)
        }

        ActivityCompat.requestPermissions(
            fragmentActivity,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            requestCodeValue
        )
    }

    fun requestContactsPermission(
        fragmentActivity: FragmentActivity,
        permissionRationaleMessage: String,
        requestCodeValue: Int
    ) {
        // This follows the same pattern for reading contacts.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                fragmentActivity,
                Manifest.permission.READ_CONTACTS
            )
        ) {
            Logger.returnText(fragmentActivity.applicationContext, permissionRationaleMessage)
        }

        ActivityCompat.requestPermissions(
            fragmentActivity,
            arrayOf(Manifest.permission.READ_CONTACTS),
            requestCodeValue
        )
    }
}
