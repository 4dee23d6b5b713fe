package com.example.petrolheadtalk.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceRequest(
    @SerialName("device_name") val deviceName: String,
    @SerialName("default_name") val defaultName: String
)

@Serializable
data class PairingInitRequest(@SerialName("new_device_name") val newDeviceName: String)

@Serializable
data class UpdateProfileRequest(@SerialName("default_name") val defaultName: String)

@Serializable
data class CreateGroupRequest(
    val name: String,
    @SerialName("creator_display_name") val creatorDisplayName: String
)

@Serializable
data class JoinGroupRequest(
    @SerialName("invite_code") val inviteCode: String,
    @SerialName("display_name") val displayName: String
)

@Serializable
data class UpdateMyDisplayNameRequest(@SerialName("display_name") val displayName: String)

@Serializable
data class GoogleLinkRequest(@SerialName("id_token") val idToken: String)

@Serializable
data class GoogleLoginRequest(
    @SerialName("id_token") val idToken: String,
    @SerialName("device_name") val deviceName: String
)
