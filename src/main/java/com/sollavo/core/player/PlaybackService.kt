/*
 * A started, unbound service that plays one audio stream through a single MediaPlayer. Each start
 * intent carrying a URL resets the player and prepares the new source asynchronously, and playback
 * begins in the prepared callback. The instance is published in a static field from onCreate to
 * onDestroy, so other code can read isPlaying while the service runs.
 */
package com.sollavo.core.player

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder

/**
 * Plays the stream whose URL its start intent carries (EXTRA_STREAM_URL).
 */
class PlaybackService : Service() {

    companion object {
        const val EXTRA_STREAM_URL = "stream_url"

        private var instance: PlaybackService? = null

        /** The running service, or null. */
        @JvmStatic
        fun getInstance(): PlaybackService? = instance
    }

    private val player = MediaPlayer()

    val isPlaying: Boolean
        get() = player.isPlaying

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra(EXTRA_STREAM_URL)?.let { url ->
            player.reset()
            player.setDataSource(url)
            player.setOnPreparedListener { it.start() }
            player.prepareAsync()
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // After release the player must not be used again, so the instance is cleared right after.
        player.release()
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
