package com.example.petrolheadtalk.ui.settings.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.auth.GoogleAuthHelper
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.data.models.User

/**
 * Führt den vollständigen Google-Konto-Verknüpfungs-Flow aus:
 * 1. [GoogleAuthHelper.signInWithGoogle] holt das Google ID-Token
 * 2. [ApiClient.linkGoogleAccount] schickt das Token an unser Backend zum Verknüpfen
 * 3. [SessionManager] speichert den aktualisierten Nutzer im lokalen Speicher
 */
internal suspend fun linkGoogleAccountFlow(
    context: Context,
    apiClient: ApiClient,
    isGoogleLinking: MutableState<Boolean>,
    sessionManager: SessionManager,
    onUserUpdated: (User) -> Unit,
    googleLinkError: MutableState<String>
) {
    // isGoogleLinking stays true for the whole sign-in and backend round trip and is only reset
    // once one of the two results is known.
    val signInResult = GoogleAuthHelper.signInWithGoogle(context)
    signInResult.onSuccess { googleIdToken ->
        val apiResult = apiClient.linkGoogleAccount(googleIdToken)
        // The flag is cleared before the result is inspected, so the loading state ends whether
        // linking succeeded or failed.
        isGoogleLinking.value = false
        apiResult.onSuccess { response ->
            sessionManager.saveUser(response.user)
            onUserUpdated(response.user)
            Toast.makeText(context, "Google-Konto erfolgreich verknüpft!", Toast.LENGTH_SHORT).show()
        }.onFailure { error ->
            googleLinkError.value = error.message ?: "Verknüpfung fehlgeschlagen"
            // The toast shows the message just stored in googleLinkError, so the card and the
            // toast always show the same text.
            Toast.makeText(context, googleLinkError.value, Toast.LENGTH_LONG).show()
        }
    }.onFailure { error ->
        isGoogleLinking.value = false
        // A missing exception message falls back to a fixed text, so googleLinkError is never set
        // to null or left unchanged on failure.
        googleLinkError.value = error.message ?: "Google Sign-In fehlgeschlagen"
        Toast.makeText(context, googleLinkError.value, Toast.LENGTH_LONG).show()
    }
}
