package com.example.petrolheadtalk.ui.settings.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.data.models.User

/**
 * Führt die Fahrername-Aktualisierung aus:
 * 1. [ApiClient.updateProfile] schickt den neuen Namen ans Backend
 * 2. Erfolgsfall: [SessionManager] und [onUserUpdated]-Callback werden aktualisiert,
 *    der Dialog schließt sich, eine Bestätigungs-Toast erscheint
 * 3. Fehlerfall: [editNameError] enthält eine Fehlermeldung für die Dialog-Anzeige
 */
internal suspend fun updateDriverName(
    apiClient: ApiClient,
    trimmed: String,
    sessionManager: SessionManager,
    onUserUpdated: (User) -> Unit,
    onDismiss: () -> Unit,
    context: Context,
    isSavingName: MutableState<Boolean>,
    editNameError: MutableState<String?>
) {
    val result = apiClient.updateProfile(trimmed)
    result.onSuccess { response ->
        sessionManager.saveUser(response.user)
        onUserUpdated(response.user)
        // The saving flag is cleared before the dialog closes; if it were cleared after onDismiss,
        // the dialog could briefly show a stale saving state.
        isSavingName.value = false
        // The dialog closes only on success; on failure it stays open so editNameError can be
        // shown inside it.
        onDismiss()
        Toast.makeText(context, "Fahrername aktualisiert", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        isSavingName.value = false
        // A missing exception message falls back to a fixed text, so any error sets a non-null
        // message.
        editNameError.value = error.message ?: "Aktualisierung fehlgeschlagen"
    }
}
