/*
 * Decodes a device registration reply bundling a User, a Device and a token string; every field
 * lacks a default, so all three are required.
 */
package com.example.petrolheadtalk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceResponse(
    val user: User,
    val device: Device,
    val token: String
)
