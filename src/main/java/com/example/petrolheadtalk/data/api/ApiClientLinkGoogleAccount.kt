/*
 * Links a Google ID token to the current account by POSTing it as JSON through authorizedRequest,
 * then maps the reply into a Result holding a GoogleLinkResponse.
 */
package com.example.petrolheadtalk.data.api

import com.example.petrolheadtalk.data.models.ErrorResponse
import com.example.petrolheadtalk.data.models.GoogleLinkResponse

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Link a Google account ID token to the current account.
 */
suspend fun ApiClient.linkGoogleAccount(
    idToken: String
): Result<GoogleLinkResponse> = withContext(Dispatchers.IO) {
    // Everything, including request building, sits inside the try, so any exception comes back as
    // Result.failure rather than being thrown.
    try {
        val jsonBody = mapOf("id_token" to idToken)
        val requestBody = json.encodeToString(jsonBody).toRequestBody(jsonMediaType)

        val request = authorizedRequest("${baseUrl()}/api/auth/google/link")
            .post(requestBody)
            .build()

        val response = client.newCall(request).execute()
        val responseBody = response.body?.string() ?: ""

        if (!response.isSuccessful) {
            // Prefers the server's ErrorResponse.error text; otherwise it uses the status and raw
            // body, e.g. a 401 with body "denied" becomes "HTTP 401: denied".
            val errorMsg = try {
                json.decodeFromString<ErrorResponse>(responseBody).error
            } catch (e: Exception) {
                "HTTP ${response.code}: $responseBody"
            }
            Result.failure(IOException(errorMsg))
        } else {
            Result.success(json.decodeFromString<GoogleLinkResponse>(responseBody))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
