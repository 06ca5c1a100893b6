/*
 * Wraps one MediaPlayer. The setters store options that play applies before preparing, and stop
 * releases the player, so this object can't play again after stop. prepare is synchronous, so play
 * blocks the calling thread until the source is ready. A second play on a player that is already
 * set up fails in setDataSource. Errors in play are logged through err, not thrown.
 */
package com.evsaria.dev.android.utils

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.java.libs.debug.err

/**
 * Plays one sound from a uri on the chosen stream.
 */
class UtilsMediaPlayer {

    private val player = MediaPlayer()
    private var streamType = AudioManager.STREAM_MUSIC
    private var looping = false

    fun setAudioStreamType(streamType: Int) {
        this.streamType = streamType
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    @Suppress("DEPRECATION")
    fun play(uri: String) {
        try {
            // Stream type and looping are applied only here, so setters take effect on the next
            // play.
            player.setAudioStreamType(streamType)
            player.isLooping = looping
            player.setDataSource(SupAndroid.appContext!!, Uri.parse(uri))
            player.prepare()
            player.start()
        } catch (e: Exception) {
            err(e)
        }
    }

    fun stop() {
        try {
            if (player.isPlaying) player.stop()
        } catch (e: IllegalStateException) {
            err(e)
        }
        // release runs even if stop failed.
        player.release()
    }

}
