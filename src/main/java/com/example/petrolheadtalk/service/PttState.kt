package com.example.petrolheadtalk.service

/**
 * Push-to-talk state of the voice service; only Receiving carries data, the speaker's name.
 */
sealed class PttState {
    object Disconnected : PttState()
    object Connecting : PttState()
    object Idle : PttState()
    object Transmitting : PttState()
    object Denied : PttState()
    data class Receiving(val speakerName: String) : PttState()
}
