/*
 * Decodes the user payload: user is required, while device_token_id and limits default to null
 * when absent.
 */
package com.example.petrolheadtalk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: User,
    @SerialName("device_token_id") val deviceTokenId: String? = null,
    val limits: TierLimits? = null
)
