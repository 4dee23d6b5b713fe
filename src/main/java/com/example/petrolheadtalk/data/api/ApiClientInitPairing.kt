/*
 * Starts pairing for a new device: the device name is POSTed as JSON to the pairing init endpoint,
 * and a successful reply is decoded into a PairingInitResponse, with failures returned as
 * Result.failure rather than thrown.
 */
package com.example.petrolheadtalk.data.api

import com.example.petrolheadtalk.data.models.ErrorResponse
import com.example.petrolheadtalk.data.models.PairingInitResponse

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Initiate device pairing from the new device side.
 * The request is sent without authorization.
 */
suspend fun ApiClient.initPairing(
    newDeviceName: String
): Result<PairingInitResponse> = withContext(Dispatchers.IO) {
    try {
        val jsonBody = mapOf("new_device_name" to newDeviceName)
        val requestBody = json.encodeToString(jsonBody).toRequestBody(jsonMediaType)

        // Uses a bare Request.Builder instead of authorizedRequest, so nothing that
        // authorizedRequest would add is set on this request.
        val request = Request.Builder()
            .url("${baseUrl()}/api/auth/pair/init")
            .post(requestBody)
            .build()

        val response = client.newCall(request).execute()
        // A missing body becomes "", which fails both decodes; on an error status that yields a
        // message like "HTTP 500: ".
        val responseBody = response.body?.string() ?: ""

        if (!response.isSuccessful) {
            val errorMsg = try {
                json.decodeFromString<ErrorResponse>(responseBody).error
            } catch (e: Exception) {
                "HTTP ${response.code}: $responseBody"
            }
            Result.failure(IOException(errorMsg))
        } else {
            Result.success(json.decodeFromString<PairingInitResponse>(responseBody))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
