/*
 * Joins a group with an invite code and the caller's display name; the JSON POST goes out on
 * Dispatchers.IO, and a 2xx reply is decoded into the same GroupResponse that createGroup returns.
 */
package com.example.petrolheadtalk.data.api

import com.example.petrolheadtalk.data.models.ErrorResponse
import com.example.petrolheadtalk.data.models.GroupResponse

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiClient.joinGroup(inviteCode: String, displayName: String): Result<GroupResponse> = withContext(Dispatchers.IO) {
    val jsonBody = mapOf("invite_code" to inviteCode, "display_name" to displayName)
    val requestBody = json.encodeToString(jsonBody).toRequestBody(jsonMediaType)
    
    // The request and its body are built outside the try, so failures there are thrown rather than
    // wrapped in a Result.
    val request = authorizedRequest("${baseUrl()}/api/groups/join")
        .post(requestBody)
        .build()
        
    try {
        val response = client.newCall(request).execute()
        val responseBody = response.body?.string() ?: ""
        
        if (!response.isSuccessful) {
            val errorMsg = try {
                json.decodeFromString<ErrorResponse>(responseBody).error
            } catch (e: Exception) {
                "HTTP ${response.code}: $responseBody"
            }
            Result.failure(IOException(errorMsg))
        } else {
            // A 2xx body that does not match GroupResponse throws here and is caught below as a
            // failed Result.
            Result.success(json.decodeFromString<GroupResponse>(responseBody))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
