/*
 * Creates a group by POSTing its name and the creator's display name as JSON, then decodes the
 * reply into a GroupResponse; the blocking OkHttp call runs on Dispatchers.IO.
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

suspend fun ApiClient.createGroup(name: String, creatorDisplayName: String): Result<GroupResponse> = withContext(Dispatchers.IO) {
    val jsonBody = mapOf("name" to name, "creator_display_name" to creatorDisplayName)
    val requestBody = json.encodeToString(jsonBody).toRequestBody(jsonMediaType)
    
    // This request and the body above are built before the try, so an exception from encoding,
    // baseUrl or authorizedRequest reaches the caller instead of becoming a failed Result.
    val request = authorizedRequest("${baseUrl()}/api/groups")
        .post(requestBody)
        .build()
        
    try {
        val response = client.newCall(request).execute()
        val responseBody = response.body?.string() ?: ""
        
        if (!response.isSuccessful) {
            // If the error body is not an ErrorResponse, the raw body is kept, e.g. a 502 with
            // body "bad gateway" gives "HTTP 502: bad gateway".
            val errorMsg = try {
                json.decodeFromString<ErrorResponse>(responseBody).error
            } catch (e: Exception) {
                "HTTP ${response.code}: $responseBody"
            }
            Result.failure(IOException(errorMsg))
        } else {
            Result.success(json.decodeFromString<GroupResponse>(responseBody))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
