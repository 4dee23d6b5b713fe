package com.example.petrolheadtalk.audio

import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log

/**
 * Short beeps for floor changes, on the voice call stream so they take the same route as the
 * voice. If the device refuses a ToneGenerator, all tones are silently skipped.
 */
class ToneFeedback {

    private var toneGenerator: ToneGenerator? = try {
        ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
    } catch (e: RuntimeException) {
        Log.w("ToneFeedback", "ToneGenerator unavailable, tones disabled", e)
        null
    }

    /** Single short beep: the microphone is open. */
    fun playFloorGranted() {
        toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
    }

    /** Double beep: the microphone is closed again. */
    fun playFloorReleased() {
        toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP2, 200)
    }

    /** Low error tone: someone else holds the floor. */
    fun playFloorDenied() {
        toneGenerator?.startTone(ToneGenerator.TONE_PROP_NACK, 300)
    }

    fun release() {
        toneGenerator?.release()
        toneGenerator = null
    }
}
