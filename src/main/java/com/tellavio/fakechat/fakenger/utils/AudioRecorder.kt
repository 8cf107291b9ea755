/*
 * Records microphone audio to a file and can feed live levels to a VisualizerView. An instance
 * comes from create, which configures a MediaRecorder for the given path. startRecording prepares
 * and starts it, and stopRecording stops it, stores the length in whole seconds and releases
 * everything. After release the recorder field is null, so each recording needs a new instance.
 * While recording with a visualizer attached, a handler ticker samples amplitude every 100 ms.
 */
package com.tellavio.fakechat.fakenger.utils

import android.media.MediaRecorder
import android.os.Handler
import com.tellavio.fakechat.fakenger.views.audio_visualizer.VisualizerView
import java.io.File

class AudioRecorder {

    private var recorder: MediaRecorder? = null
    var filePath: String? = null
    private var startTime: Long = 0
    var fileName: String? = null
    var visualizer: VisualizerView? = null

    var durationSeconds: Long = 0
        private set


    /**
     * MediaRecorder needs the audio source set before the output format, and the output file and
     * encoder after it; these calls follow that order.
     */
    private fun setupRecorder() {
        recorder = MediaRecorder()
        recorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        recorder!!.setOutputFile(filePath)
        recorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
    }

    fun releaseRecorder() {
        try {
            if (recorder != null) {

                try {
                    recorder!!.stop()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                try {
                    recorder!!.release()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                recorder = null
                visualizer = null
                stopTicker()
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Reposts itself before sampling, so it keeps running every 100 ms until stopTicker removes
     * it. maxAmplitude is the peak since the last read, divided by 200 for the visualizer; for
     * example, a peak of 20000 becomes 100.
     */
    private val recorderTicker = object : Runnable {
        override fun run() {
            handler.postDelayed(this, 100)

            recorder?.run {
                maxAmplitude.also { amplitude ->
                    visualizer?.apply {
                        addAmplitude(amplitude / 200)
                    }
                }
            }
        }
    }

    /**
     * Created with the constructing thread's Looper, so the ticker runs on that thread.
     */
    private val handler = Handler()

    private fun startTicker() {
        stopTicker()
        try {
            handler.post(recorderTicker)
        } catch (e: Exception) {

        }

    }

    private fun stopTicker() {
        try {
            handler.removeCallbacks(recorderTicker)
            // removeCallbacksAndMessages(null) clears everything posted to this handler, not only
            // the ticker.
            handler.removeCallbacksAndMessages(null)
        } catch (e: Exception) {

        }

    }

    fun startRecording() {
        if (filePath == null)
            return
        try {
            recorder?.prepare()
            recorder?.start()
            startTime = System.currentTimeMillis()

            visualizer?.apply {
                addAmplitude(1)
                startTicker()
            }

        } catch (e: Exception) {
            // Any failure in prepare or start tears the recorder down, so this instance cannot be
            // retried.
            releaseRecorder()
        }

    }

    fun stopRecording() {
        try {
            recorder?.run {
                stop()
                // Example: stopped 5400 ms after start gives 5400 / 1000 = 5. Under
                // 1000 ms it gives 0.
                durationSeconds = System.currentTimeMillis() - startTime
                durationSeconds /= 1000
            }
        } catch (e: Exception) {

        }
        stopTicker()
        // releaseRecorder calls stop again inside its own try, so that second stop cannot throw
        // out of here.
        releaseRecorder()

    }

    companion object {
        fun create(path: String?): AudioRecorder? {
            var mr: AudioRecorder? = null
            if (path != null) {
                mr = AudioRecorder()
                mr.filePath = path
                mr.fileName = File(path).name
                mr.setupRecorder()
            }

            return mr
        }
    }

}
