package com.example.petrolheadtalk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A code that lets exactly one driver join; expiresAt stays an unparsed string.
 */
@Serializable
data class OneTimeInvite(
    val code: String,
    @SerialName("expires_at") val expiresAt: String
)
