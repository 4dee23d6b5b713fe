package com.example.petrolheadtalk.data.api

import android.content.Context
import com.example.petrolheadtalk.data.models.User
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps the session (device token and user), the chosen server and the overlay settings in
 * SharedPreferences.
 */
class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("petrolhead_session", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    val isLoggedIn: Boolean
        get() = getToken() != null && getUser() != null

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /** A stored user that no longer decodes counts as no user. */
    fun getUser(): User? = prefs.getString(KEY_USER, null)?.let {
        runCatching { json.decodeFromString<User>(it) }.getOrNull()
    }

    fun saveSession(token: String, user: User) {
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_USER, json.encodeToString(user)).apply()
    }

    fun saveUser(user: User) {
        prefs.edit().putString(KEY_USER, json.encodeToString(user)).apply()
    }

    /** Logout forgets token and user; server and overlay settings stay. */
    fun clearSession() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER).apply()
    }

    fun getServerUrl(): String = prefs.getString(KEY_SERVER_URL, null) ?: AVAILABLE_SERVERS.first()

    fun setServerUrl(url: String) {
        prefs.edit().putString(KEY_SERVER_URL, url).apply()
    }

    fun isOverlayEnabled(): Boolean = prefs.getBoolean(KEY_OVERLAY_ENABLED, false)

    fun setOverlayEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_OVERLAY_ENABLED, enabled).apply()
    }

    /** Screen side of the floating PTT button: [POSITION_LEFT] or [POSITION_RIGHT]. */
    fun getOverlaySpeakerPosition(): String = prefs.getString(KEY_OVERLAY_POSITION, null) ?: POSITION_RIGHT

    fun setOverlaySpeakerPosition(position: String) {
        prefs.edit().putString(KEY_OVERLAY_POSITION, position).apply()
    }

    companion object {
        /** The first entry is the default server. */
        val AVAILABLE_SERVERS = listOf(
            "https://talk.app.example",
            "http://192.168.178.20:8080"
        )
        const val POSITION_LEFT = "left"
        const val POSITION_RIGHT = "right"

        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_OVERLAY_ENABLED = "overlay_enabled"
        private const val KEY_OVERLAY_POSITION = "overlay_speaker_position"
    }
}
