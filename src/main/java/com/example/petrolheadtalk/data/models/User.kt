/*
 * Serializable user record whose Google link status and email are derived by matching the "google"
 * provider string in its auth provider list.
 */
package com.example.petrolheadtalk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String,
    @SerialName("default_name") val defaultName: String,
    val tier: String = "free",
    val providers: List<UserAuthProvider> = emptyList(),
    @SerialName("created_at") val createdAt: String? = null
) {
    /**
     * Uses the first matching "google" entry only, and yields null when no such entry exists.
     */
    val googleEmail: String?
        get() = providers.find { it.provider == "google" }?.email
    val isGoogleLinked: Boolean
        get() = providers.any { it.provider == "google" }
}
