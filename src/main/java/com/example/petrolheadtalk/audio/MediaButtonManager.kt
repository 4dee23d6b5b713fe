package com.example.petrolheadtalk.audio

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.view.KeyEvent

/**
 * Turns play/pause and headset hook presses (steering wheel or headset button) into PTT toggles.
 * The session reports itself as playing, so the system routes media buttons to it.
 */
class MediaButtonManager(context: Context, private val onToggle: () -> Unit) {

    private val mediaSession = MediaSession(context, "PetrolHeadTalkPtt").apply {
        setCallback(object : MediaSession.Callback() {
            override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                @Suppress("DEPRECATION")
                val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    ?: return super.onMediaButtonEvent(mediaButtonIntent)
                if (event.keyCode !in TOGGLE_KEYS) return super.onMediaButtonEvent(mediaButtonIntent)
                // Only the first down toggles; repeats and the up are consumed, so the default
                // handling cannot toggle a second time through onPlay/onPause.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) onToggle()
                return true
            }

            override fun onPlay() {
                onToggle()
            }

            override fun onPause() {
                onToggle()
            }
        })
        setPlaybackState(
            PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE)
                .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build()
        )
        isActive = true
    }

    fun release() {
        mediaSession.isActive = false
        mediaSession.release()
    }

    private companion object {
        val TOGGLE_KEYS = setOf(
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE
        )
    }
}
