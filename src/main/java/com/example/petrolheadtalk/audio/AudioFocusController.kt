package com.example.petrolheadtalk.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Holds transient, duck-allowing audio focus while someone speaks, so music from other apps is
 * lowered instead of stopped. Requests and abandons are idempotent.
 */
class AudioFocusController(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Signaling callbacks call in from OkHttp's thread, focus changes arrive on the main thread.
    @Volatile
    private var hasFocus = false

    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        .setOnAudioFocusChangeListener { change ->
            // A permanent loss ends our hold, so the next request asks again.
            if (change == AudioManager.AUDIOFOCUS_LOSS) hasFocus = false
        }
        .build()

    /** Asks for focus unless it is already held; a refused request leaves it unheld. */
    fun requestTransientFocus() {
        if (hasFocus) return
        hasFocus = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    fun abandonFocus() {
        if (!hasFocus) return
        audioManager.abandonAudioFocusRequest(focusRequest)
        hasFocus = false
    }
}
