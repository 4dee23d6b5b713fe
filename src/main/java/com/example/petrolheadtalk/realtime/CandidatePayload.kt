/*
 * Serializable candidate message; sdpMid may be absent, sdpMLineIndex defaults to zero.
 */
package com.example.petrolheadtalk.realtime

import kotlinx.serialization.Serializable

@Serializable
data class CandidatePayload(
    val candidate: String,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int = 0
)
