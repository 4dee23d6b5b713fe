/*
 * Carries per-tier group limits decoded from snake_case JSON.
 */
package com.example.petrolheadtalk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as 1 created group and 4 members.
 */
@Serializable
data class TierLimits(
    @SerialName("max_created_groups")   val maxCreatedGroups: Int = 1,
    @SerialName("max_members_per_group") val maxMembersPerGroup: Int = 4
)
