package com.example.petrolheadtalk.data.api

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Authorize a pairing request by providing the pairing token.
 */
suspend fun ApiClient.authorizePairing(
    pairingToken: String
): Result<Unit> = withContext(Dispatchers.IO) {
    // Any exception here, including one from building the request, is returned as a failure
    // instead of being thrown.
    try {
        val jsonBody = mapOf("pairing_token" to pairingToken)
        val requestBody = json.encodeToString(jsonBody).toRequestBody(jsonMediaType)

        val request = authorizedRequest("${baseUrl()}/api/auth/pair/authorize")
            .post(requestBody)
            .build()

        val response = client.newCall(request).execute()

        // Only the status code is checked, so the body is closed unread and a non-2xx reply
        // becomes an IOException like "HTTP 403".
        response.close()
        if (!response.isSuccessful) {
            return@withContext Result.failure(IOException("HTTP ${response.code}"))
        }

        // The response body is not parsed
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
