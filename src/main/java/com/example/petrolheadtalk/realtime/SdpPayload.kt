/*
 * Serializable pair of a session description's type and its SDP text.
 */
package com.example.petrolheadtalk.realtime

import kotlinx.serialization.Serializable

@Serializable
data class SdpPayload(
    val type: String,
    val sdp: String
)
