package com.example.petrolheadtalk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents one linked authentication provider for a user.
 */
@Serializable
data class UserAuthProvider(
    val id: String,
    @SerialName("user_id") val userId: String,
    val provider: String,
    @SerialName("provider_user_id") val providerUserId: String,
    val email: String? = null,
    @SerialName("created_at") val createdAt: String? = null
)
