package com.example.petrolheadtalk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class GroupDetailResponse(
    val group: Group,
    val members: List<Member> = emptyList()
)
