/*
 * Plays one sound at a time through a single shared MediaPlayer. playSound releases any current
 * player before building a new one. pause, resume and release then act on that player, and
 * isPlaying and mPosition report its state to callers.
 */
package com.tallario.utils

import android.media.MediaPlayer

object IMediaPlayer {
    @Volatile
    var isPlaying = false
        private set
    private var isPause = false
    private var mPlayer: MediaPlayer? = null
    var mPosition = -1
    fun playSound(url: String, loop: Boolean = true) {
        if (url == "") return
        try {
            release()
            mPlayer = MediaPlayer()
            // URLs containing "/static" are resolved through CommonUtil.getRealPath, and all
            // others are passed to MediaPlayer unchanged.
            if (url.contains("/static")) {
                mPlayer!!.setDataSource(CommonUtil.getRealPath(url))
            } else {
                mPlayer!!.setDataSource(url)
            }
            mPlayer!!.isLooping = loop
            // This runs only when looping is off, since a looping player never completes.
            mPlayer!!.setOnCompletionListener {
                release()
                isPlaying = false
                mPosition = -1
            }
            // Returning false makes MediaPlayer also call the completion listener, which then
            // releases the player.
            mPlayer!!.setOnErrorListener { _, _, _ ->
                mPlayer!!.reset()
                isPlaying = false
                false
            }
            // prepare is synchronous, so a remote URL blocks the calling thread until it is
            // buffered.
            mPlayer!!.prepare()
            mPlayer!!.start()
            isPlaying = true
            isPause = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun pause() {
        if (mPlayer != null) {
            if (mPlayer!!.isPlaying) {
                mPlayer!!.pause()
                isPause = true
                mPosition = -1
            }
        }
    }

    fun resume() {
        // This only restarts playback that this object paused, not a player that finished or
        // failed.
        if (mPlayer != null && isPause) {
            mPlayer!!.start()
            isPause = false
        }
    }

    fun release() {
        if (mPlayer != null) {
            try {
                mPlayer!!.stop()
                mPlayer!!.release()
            } catch (e: Exception) {
                // stop throws in the idle state that a failed load or the error listener leaves.
                mPlayer!!.release()
            }
            mPlayer = null
        }
        // This is cleared even when no player exists, so the flag is false after every call.
        isPlaying = false
    }
}
