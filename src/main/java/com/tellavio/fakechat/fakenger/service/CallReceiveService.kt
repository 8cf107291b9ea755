/*
 * Rings or vibrates for as long as a client stays bound. onCreate checks the ringer mode once:
 * normal mode starts the default ringtone, vibrate mode starts a looping vibration, and any other
 * mode starts nothing. An exception during that check falls back to vibration. While ringing,
 * RingtoneRepeater reposts itself on the handler every 3 seconds and restarts the ringtone if it
 * has stopped. onUnbind stops the ringtone, cancels vibration and clears every pending handler
 * post, which ends the repeat loop.
 */
package com.tellavio.fakechat.fakenger.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Service that plays the default ringtone or vibrates while bound, depending on the ringer mode
 */
class CallReceiveService : Service() {
    /**
     * Binder that gives bound clients access to this service.
     */
    inner class LocalBinder : Binder() {
        /**
         * Returns the enclosing service instance so a bound client can call it directly.
         */
        val service: CallReceiveService
            get() = this@CallReceiveService
    }

    private val binder: LocalBinder = LocalBinder()
    /**
     * Uses the looper of the thread that constructs the service, so repeater runs are posted to
     * that thread.
     */
    private val handler: Handler = Handler()
    private val ringtoneRepeater = RingtoneRepeater()
    /**
     * ringtone is set only by startRingtone and vibrator only by startVibration. Each stays null
     * if its mode never started, which onUnbind checks before stopping it.
     */
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        try {
            val audioManager =  getSystemService(Context.AUDIO_SERVICE) as AudioManager
            when (audioManager.ringerMode) {
                AudioManager.RINGER_MODE_NORMAL -> startRingtone()
                AudioManager.RINGER_MODE_VIBRATE -> startVibration()
            }

        }catch (ex: Exception) {
            ex.printStackTrace()
            startVibration()
        }
    }

    override fun onUnbind(intent: Intent): Boolean {
        try {
            if (ringtone != null && ringtone?.isPlaying == true) {
                ringtone?.stop()
            }

            if (this.vibrator != null) {
                vibrator?.cancel()
            }

            // A null token removes every pending post. Without this, RingtoneRepeater would keep
            // reposting itself after unbinding.
            handler.removeCallbacksAndMessages(null)
        }catch (ex: Exception) {
            ex.printStackTrace()
        }

        return super.onUnbind(intent)
    }

    /**
     * Starts playing the default system ringtone
     */
    private fun startRingtone() {
        try {
            val alert =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone =  RingtoneManager.getRingtone(applicationContext, alert)
            ringtone?.play()

            //replay ringtone after 3 secs delay
            handler.postDelayed(ringtoneRepeater, 3_000L)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Starts vibration timer

     * vibration timer will vibrate device for 1 second and wait for one second again before
     * vibrating again until it is cancelled.
     */
    private fun startVibration() {
        try {
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator?.apply {
                if (hasVibrator()) {
                    // The pattern is a 0 ms delay, 1000 ms on and 1000 ms off. Repeat index 0
                    // loops the whole pattern until cancel is called.
                    val pattern = longArrayOf(0, 1000, 1000)
                    // VibrationEffect exists from API 26 on, so older devices use the pattern
                    // overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val vibratorEffect = VibrationEffect.createWaveform(pattern, 0)
                        vibrator?.vibrate(vibratorEffect)
                    } else {
                        //deprecated in API 26
                        vibrator?.vibrate(pattern, 0)
                    }
                }
            }
        }catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    private inner class RingtoneRepeater : Runnable {
        override fun run() {
            // Restarts only a ringtone that has finished and leaves one that is still playing. The
            // runnable reposts itself every 3 seconds regardless.
            if (ringtone != null && ringtone?.isPlaying == false) {
                ringtone?.play()
            }

            handler.postDelayed(this, 3_000L)
        }
    }
}
