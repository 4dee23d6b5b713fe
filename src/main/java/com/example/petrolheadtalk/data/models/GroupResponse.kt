/*
 * Wraps a single Group decoded from a JSON object whose group key is required.
 */
package com.example.petrolheadtalk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class GroupResponse(val group: Group)
