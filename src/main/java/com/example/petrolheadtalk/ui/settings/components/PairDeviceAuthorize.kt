package com.example.petrolheadtalk.ui.settings.components

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.api.ApiClient

/**
 * Führt die Kopplung mit dem Zweitgerät durch:
 * 1. [ApiClient.authorizePairing] schickt den Token ans Backend
 * 2. Erfolgsfall: [isPairingLoading] wird auf false gesetzt und [pairSuccessMessage]
 *    bekommt eine Bestätigungsnachricht
 * 3. Fehlerfall: [pairError] enthält eine Fehlermeldung für die Dialog-Anzeige
 */
internal suspend fun authorizePairingDevice(
    apiClient: ApiClient,
    token: String,
    isPairingLoading: MutableState<Boolean>,
    pairSuccessMessage: MutableState<String?>,
    pairError: MutableState<String?>
) {
    val result = apiClient.authorizePairing(token)
    // onSuccess and onFailure run on the same result and exactly one of them fires, so the loading
    // flag is always reset exactly once.
    result.onSuccess {
        isPairingLoading.value = false
        pairSuccessMessage.value = "Zweitgerät wurde erfolgreich autorisiert und angemeldet!"
    }
    result.onFailure { error ->
        isPairingLoading.value = false
        // The fallback text covers failures without a message, which the code attributes to an
        // invalid or expired token.
        pairError.value = error.message ?: "Kopplung fehlgeschlagen. Token ungültig oder abgelaufen."
    }
}
