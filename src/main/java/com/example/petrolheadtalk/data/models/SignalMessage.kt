/*
 * Holds one signaling message for kotlinx.serialization, mapping snake_case JSON keys to camelCase
 * properties.
 */
package com.example.petrolheadtalk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only type is required; any other absent key decodes as null.
 */
@Serializable
data class SignalMessage(
    val type: String,
    @SerialName("sender_id")    val senderId: String?          = null,
    @SerialName("sender_name")  val senderName: String?        = null,
    val payload: String?        = null,
    @SerialName("floor_status") val floorStatus: FloorStatus?  = null,
    val participants: List<String>?                            = null,
    val error: String?          = null
)
