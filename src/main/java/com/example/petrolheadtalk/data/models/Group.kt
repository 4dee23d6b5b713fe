package com.example.petrolheadtalk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * displayName is the caller's own name in this group; null when the server sends none.
 */
@Serializable
data class Group(
    val id: String,
    val name: String,
    @SerialName("creator_id") val creatorId: String,
    @SerialName("invite_code") val inviteCode: String,
    @SerialName("display_name") val displayName: String? = null
)
