/*
 * Wraps the server's JSON HTTP API for device registration, pairing, Google sign-in, the user
 * profile and groups, exposing each call as a suspend function that returns a Result instead of
 * throwing. Each method encodes its request object with the shared json instance, builds the URL
 * from baseUrl(), and for most calls adds the bearer token through authorizedRequest. It then runs
 * the blocking OkHttp call on Dispatchers.IO and decodes the reply, either through executeRequest
 * or an inline copy of its logic. The server URL and token are read from SessionManager on every
 * call, so changes to either take effect on the next request.
 */
package com.example.petrolheadtalk.data.api

import com.example.petrolheadtalk.data.models.ErrorResponse
import com.example.petrolheadtalk.data.models.GoogleLinkResponse
import com.example.petrolheadtalk.data.models.GroupDetailResponse
import com.example.petrolheadtalk.data.models.GroupListResponse
import com.example.petrolheadtalk.data.models.GroupResponse
import com.example.petrolheadtalk.data.models.MeResponse
import com.example.petrolheadtalk.data.models.OneTimeInviteResponse
import com.example.petrolheadtalk.data.models.PairingInitResponse
import com.example.petrolheadtalk.data.models.RegisterDeviceResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Holds no session state of its own; the server URL and the nullable token both come from
 * sessionManager each time a request is built.
 */
class ApiClient(private val sessionManager: SessionManager) {
    /**
     * ignoreUnknownKeys lets responses carry extra fields without failing decoding. isLenient
     * accepts relaxed JSON such as unquoted strings. encodeDefaults writes properties that still
     * hold their default values into request bodies instead of omitting them.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * One client is shared by every call, each limited to 10 seconds for connecting, reading and
     * writing; a timeout surfaces as an exception that the callers' catch blocks turn into a
     * failed Result.
     */
    internal val client =
            OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build()

    /**
     * Used for every request body, including the empty POST bodies.
     */
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * trimEnd removes every trailing slash, not just one, so a server URL ending in "//" still
     * joins cleanly with the "/api/..." paths appended by the callers.
     */
    internal fun baseUrl(): String {
        // Strip trailing slash from the server URL
        return sessionManager.getServerUrl().trimEnd('/')
    }

    suspend fun registerDevice(
            deviceName: String,
            defaultName: String
    ): Result<RegisterDeviceResponse> =
            withContext(Dispatchers.IO) {
                // Built with a plain Request.Builder rather than authorizedRequest, so no
                // Authorization header is sent even if a token is stored.
                val dto = RegisterDeviceRequest(deviceName, defaultName)
                val bodyString = json.encodeToString(dto)
                val body = bodyString.toRequestBody(jsonMediaType)

                val request = Request.Builder().url("${baseUrl()}/api/auth/register").post(body).build()
                executeRequest<RegisterDeviceResponse>(request)
            }

    suspend fun initPairing(newDeviceName: String): Result<PairingInitResponse> =
            withContext(Dispatchers.IO) {
                // Like registerDevice, this request carries no Authorization header.
                val dto = PairingInitRequest(newDeviceName)
                val bodyString = json.encodeToString(dto)
                val body = bodyString.toRequestBody(jsonMediaType)

                val request = Request.Builder().url("${baseUrl()}/api/auth/pair/init").post(body).build()
                executeRequest<PairingInitResponse>(request)
            }

    suspend fun authorizePairing(pairingToken: String): Result<Unit> =
            withContext(Dispatchers.IO) {
                // OkHttp requires a non-null body for POST, so an empty string typed as JSON is
                // sent when the endpoint needs no payload.
                val body = "".toRequestBody(jsonMediaType)

                // The pairing token is placed directly into the path; only this call in the
                // pairing flow attaches the stored token.
                val authBuilder = Request.Builder().url("${baseUrl()}/api/auth/pair/authorize/$pairingToken").post(body)

                // Append authentication
                sessionManager.getToken()?.let { token -> authBuilder.addHeader("Authorization", "Bearer $token") }

                val request = authBuilder.build()
                try {
                    val response = client.newCall(request).execute()
                    // The body is read only on failure, to build the error message; on success its
                    // content is ignored.
                    if (!response.isSuccessful) {
                        val bodyString = response.body?.string() ?: ""
                        val errorMsg =
                                try {
                                    json.decodeFromString<ErrorResponse>(bodyString).error
                                } catch (e: Exception) {
                                    "HTTP ${response.code}: $bodyString"
                                }
                        return@withContext Result.failure(IOException(errorMsg))
                    }
                    // Closing releases the connection because the success body is never read.
                    response.close()
                    Result.success(Unit)
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }

    suspend fun pollPairing(pairingToken: String): Result<RegisterDeviceResponse> =
            withContext(Dispatchers.IO) {
                // Building the request sits inside try here, so a server URL that url() rejects
                // comes back as a failed Result rather than an exception.
                try {
                    val request =
                            Request.Builder()
                                    .url("${baseUrl()}/api/auth/pair/poll/$pairingToken")
                                    .get()
                                    .build()
                    // Polling sends no Authorization header; the pairing token in the path
                    // identifies the request.
                    val response = client.newCall(request).execute()
                    // The body is read before the status check because both the error message and
                    // the success decode need it.
                    val bodyString = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        val errorMsg =
                                try {
                                    json.decodeFromString<ErrorResponse>(bodyString).error
                                } catch (e: Exception) {
                                    "HTTP ${response.code}: $bodyString"
                                }
                        return@withContext Result.failure(IOException(errorMsg))
                    }
                    // The decoding step can itself throw on malformed JSON, which the outer catch
                    // turns into a failure.
                    Result.success(json.decodeFromString<RegisterDeviceResponse>(bodyString))
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }

    suspend fun getMe(): Result<MeResponse> =
            withContext(Dispatchers.IO) {
                // authorizedRequest adds the bearer token when one is stored; otherwise the
                // request goes out without it.
                val request = authorizedRequest("${baseUrl()}/api/users/me").get().build()
                executeRequest<MeResponse>(request)
            }

    suspend fun updateProfile(defaultName: String): Result<MeResponse> =
            withContext(Dispatchers.IO) {
                val dto = UpdateProfileRequest(defaultName)
                val bodyString = json.encodeToString(dto)
                val body = bodyString.toRequestBody(jsonMediaType)
                // Same path as getMe but with PUT, and the reply is decoded as the updated
                // MeResponse.
                val request = authorizedRequest("${baseUrl()}/api/users/me").put(body).build()
                executeRequest<MeResponse>(request)
            }

    suspend fun listGroups(): Result<GroupListResponse> =
            withContext(Dispatchers.IO) {
                val request = authorizedRequest("${baseUrl()}/api/groups").get().build()
                executeRequest<GroupListResponse>(request)
            }

    suspend fun createGroup(name: String, creatorDisplayName: String): Result<GroupResponse> =
            withContext(Dispatchers.IO) {
                val dto = CreateGroupRequest(name, creatorDisplayName)
                val bodyString = json.encodeToString(dto)
                val body = bodyString.toRequestBody(jsonMediaType)
                // Handled inline instead of through executeRequest, with the same error mapping.
                val request = authorizedRequest("${baseUrl()}/api/groups").post(body).build()

                try {
                    val response = client.newCall(request).execute()
                    val bodyStr = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        val errorMsg =
                                try {
                                    json.decodeFromString<ErrorResponse>(bodyStr).error
                                } catch (e: Exception) {
                                    "HTTP ${response.code}: $bodyStr"
                                }
                        return@withContext Result.failure(IOException(errorMsg))
                    }
                    // The decode target is inferred from the declared Result<GroupResponse> return
                    // type.
                    Result.success(json.decodeFromString(bodyStr))
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }

    suspend fun joinGroup(inviteCode: String, displayName: String): Result<GroupResponse> =
            withContext(Dispatchers.IO) {
                val dto = JoinGroupRequest(inviteCode, displayName)
                val bodyString = json.encodeToString(dto)
                val body = bodyString.toRequestBody(jsonMediaType)
                // Same flow as createGroup; the invite code travels in the JSON body, not the URL.
                val request = authorizedRequest("${baseUrl()}/api/groups/join").post(body).build()

                try {
                    val response = client.newCall(request).execute()
                    val bodyStr = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        val errorMsg =
                                try {
                                    json.decodeFromString<ErrorResponse>(bodyStr).error
                                } catch (e: Exception) {
                                    "HTTP ${response.code}: $bodyStr"
                                }
                        return@withContext Result.failure(IOException(errorMsg))
                    }
                    // Decoded into a GroupResponse, inferred from the return type.
                    Result.success(json.decodeFromString(bodyStr))
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }

    suspend fun getGroupDetails(groupId: String): Result<GroupDetailResponse> =
            withContext(Dispatchers.IO) {
                // The group id is interpolated straight into the path.
                val request = authorizedRequest("${baseUrl()}/api/groups/$groupId").get().build()
                executeRequest<GroupDetailResponse>(request)
            }

    suspend fun deleteGroup(groupId: String): Result<Unit> =
            withContext(Dispatchers.IO) {
                try {
                    // On success the response body is not read, only closed.
                    val request = authorizedRequest("${baseUrl()}/api/groups/$groupId").delete().build()
                    val response = client.newCall(request).execute()
                    if (!response.isSuccessful) {
                        val bodyString = response.body?.string() ?: ""
                        val errorMsg =
                                try {
                                    json.decodeFromString<ErrorResponse>(bodyString).error
                                } catch (e: Exception) {
                                    "HTTP ${response.code}: $bodyString"
                                }
                        // Failure message is the server's ErrorResponse.error when it parses, else
                        // "HTTP <code>: <body>".
                        return@withContext Result.failure(IOException(errorMsg))
                    }
                    response.close()
                    Result.success(Unit)
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }

    suspend fun leaveGroup(groupId: String): Result<Unit> =
            withContext(Dispatchers.IO) {
                try {
                    // An empty JSON body is needed because this endpoint is a POST.
                    val body = "".toRequestBody(jsonMediaType)
                    val request =
                            authorizedRequest("${baseUrl()}/api/groups/$groupId/leave").post(body)
                                    .build()
                    val response = client.newCall(request).execute()
                    if (!response.isSuccessful) {
                        val bodyString = response.body?.string() ?: ""
                        val errorMsg =
                                try {
                                    json.decodeFromString<ErrorResponse>(bodyString).error
                                } catch (e: Exception) {
                                    "HTTP ${response.code}: $bodyString"
                                }
                        return@withContext Result.failure(IOException(errorMsg))
                    }
                    response.close()
                    Result.success(Unit)
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }

    suspend fun removeMember(groupId: String, userId: String): Result<Unit> =
            withContext(Dispatchers.IO) {
                try {
                    // Both ids go into the path; the member is identified by userId within
                    // groupId.
                    val request =
                            authorizedRequest("${baseUrl()}/api/groups/$groupId/members/$userId")
                                    .delete()
                                    .build()
                    val response = client.newCall(request).execute()
                    if (!response.isSuccessful) {
                        val bodyString = response.body?.string() ?: ""
                        val errorMsg =
                                try {
                                    json.decodeFromString<ErrorResponse>(bodyString).error
                                } catch (e: Exception) {
                                    "HTTP ${response.code}: $bodyString"
                                }
                        // Same error mapping as deleteGroup.
                        return@withContext Result.failure(IOException(errorMsg))
                    }
                    response.close()
                    Result.success(Unit)
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }

    suspend fun rerollGroupInviteCode(groupId: String): Result<GroupResponse> = withContext(Dispatchers.IO) {
        val body = "".toRequestBody(jsonMediaType)
        // Replies with the whole group, so callers get the new invite code inside a GroupResponse.
        val request = authorizedRequest("${baseUrl()}/api/groups/$groupId/invite-code/reroll").post(body).build()
        executeRequest<GroupResponse>(request)
    }

    suspend fun createOneTimeInvite(groupId: String): Result<OneTimeInviteResponse> = withContext(Dispatchers.IO) {
        val body = "".toRequestBody(jsonMediaType)
        // Same inline flow as createGroup, decoding into OneTimeInviteResponse by inference from
        // the return type.
        val request = authorizedRequest("${baseUrl()}/api/groups/$groupId/invites/one-time").post(body).build()
        try {
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                val errorMsg = try {
                    json.decodeFromString<ErrorResponse>(bodyStr).error
                } catch (e: Exception) {
                    "HTTP ${response.code}: $bodyStr"
                }
                return@withContext Result.failure(IOException(errorMsg))
            }
            Result.success(json.decodeFromString(bodyStr))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun updateGroupDisplayName(groupId: String, displayName: String): Result<Unit> =
            withContext(Dispatchers.IO) {
                // Changes the caller's display name within one group, at the group's "/me" path,
                // separate from updateProfile's default name.
                val dto = UpdateMyDisplayNameRequest(displayName)
                val bodyString = json.encodeToString(dto)
                val body = bodyString.toRequestBody(jsonMediaType)
                val request =
                        authorizedRequest("${baseUrl()}/api/groups/$groupId/me").put(body).build()

                try {
                    val response = client.newCall(request).execute()
                    if (!response.isSuccessful) {
                        val resBody = response.body?.string() ?: ""
                        val errorMsg =
                                try {
                                    json.decodeFromString<ErrorResponse>(resBody).error
                                } catch (e: Exception) {
                                    "HTTP ${response.code}: $resBody"
                                }
                        return@withContext Result.failure(IOException(errorMsg))
                    }
                    // The success body is discarded, so the response is only closed.
                    response.close()
                    Result.success(Unit)
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }

    suspend fun linkGoogleAccount(idToken: String): Result<GoogleLinkResponse> = withContext(Dispatchers.IO) {
        val dto = GoogleLinkRequest(idToken)
        val bodyString = json.encodeToString(dto)
        val body = bodyString.toRequestBody(jsonMediaType)
        // Linking sends the stored token so the server can tie the Google ID token to the current
        // user.
        val request = authorizedRequest("${baseUrl()}/api/auth/google/link").post(body).build()
        executeRequest<GoogleLinkResponse>(request)
    }

    suspend fun loginWithGoogle(idToken: String, deviceName: String): Result<RegisterDeviceResponse> = withContext(Dispatchers.IO) {
        val dto = GoogleLoginRequest(idToken, deviceName)
        val bodyString = json.encodeToString(dto)
        val body = bodyString.toRequestBody(jsonMediaType)
        // Login uses a plain builder with no Authorization header; on success it yields the same
        // RegisterDeviceResponse as registerDevice.
        val request = Request.Builder().url("${baseUrl()}/api/auth/google/login").post(body).build()
        executeRequest<RegisterDeviceResponse>(request)
    }

    /**
     * Returns a builder, not a request, so callers can still choose the HTTP method and body
     * before build(). The header is added only when getToken() returns non-null.
     */
    internal fun authorizedRequest(url: String): Request.Builder {
        val builder = Request.Builder().url(url)
        sessionManager.getToken()?.let { token -> builder.addHeader("Authorization", "Bearer $token") }
        return builder
    }

    /**
     * Shared success path for calls whose reply decodes into T; reified is needed so
     * decodeFromString can look up T's serializer. Because it is inline, the
     * withContext(Dispatchers.IO) of each caller also covers this blocking call.
     */
    private inline fun <reified T> executeRequest(request: Request): Result<T> {
        return try {
            val response = client.newCall(request).execute()
            // string() reads the entire body into memory; a missing body becomes an empty string,
            // which then fails to decode and ends up as a failure.
            val bodyString = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // Example: a 404 whose body is plain text "not found" fails to parse as
                // ErrorResponse, so the message becomes "HTTP 404: not found".
                val errorMsg =
                        try {
                            json.decodeFromString<ErrorResponse>(bodyString).error
                        } catch (e: Exception) {
                            "HTTP ${response.code}: $bodyString"
                        }
                Result.failure(IOException(errorMsg))
            } else {
                // Only 2xx responses reach this decode; unknown fields are ignored because of the
                // json settings.
                Result.success(json.decodeFromString<T>(bodyString))
            }
        } catch (e: Exception) {
            // Network errors, timeouts and decoding errors are all returned as a failed Result, so
            // callers check the Result rather than catching.
            Result.failure(e)
        }
    }
}
