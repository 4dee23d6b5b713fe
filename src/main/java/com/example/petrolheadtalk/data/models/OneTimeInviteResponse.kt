/*
 * Kotlinx serialization wrapper that reads one OneTimeInvite nested under the JSON key "invite".
 */
package com.example.petrolheadtalk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class OneTimeInviteResponse(
    val invite: OneTimeInvite
)
