/*
 * Holds a pairing session's id, token and expiry, decoded from snake_case JSON keys; expires_at
 * stays an unparsed string.
 */
package com.example.petrolheadtalk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairingInitResponse(
    @SerialName("session_id") val sessionId: String,
    @SerialName("pairing_token") val pairingToken: String,
    @SerialName("expires_at") val expiresAt: String
)
