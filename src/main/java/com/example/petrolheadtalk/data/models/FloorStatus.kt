package com.example.petrolheadtalk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Who holds the talk floor of a group; speakerId and speakerName are null while it is free.
 */
@Serializable
data class FloorStatus(
    @SerialName("is_occupied") val isOccupied: Boolean = false,
    @SerialName("speaker_id") val speakerId: String? = null,
    @SerialName("speaker_name") val speakerName: String? = null
)
