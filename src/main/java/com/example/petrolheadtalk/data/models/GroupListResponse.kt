/*
 * Decodes a list of groups; an absent groups key gives an empty list, but an explicit null stays
 * null.
 */
package com.example.petrolheadtalk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class GroupListResponse(
    val groups: List<Group>? = emptyList()
)
