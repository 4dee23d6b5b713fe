/*
 * Asks the API for a one-time invite to the group and writes the result into Compose state owned
 * by the caller. This function only clears isGeneratingOneTime; the caller sets it to true before
 * calling.
 */
package com.example.petrolheadtalk.ui.groups.components

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.models.Group
import com.example.petrolheadtalk.data.models.OneTimeInvite

internal suspend fun generateOneTimeInvite(
    apiClient: ApiClient,
    group: Group,
    isGeneratingOneTime: MutableState<Boolean>,
    oneTimeInvite: MutableState<OneTimeInvite?>,
    errorMessage: MutableState<String?>
) {
    apiClient.createOneTimeInvite(group.id)
        .onSuccess { response ->
            isGeneratingOneTime.value = false
            // On success only the invite is stored, and errorMessage is left as it was.
            oneTimeInvite.value = response.invite
        }
        .onFailure { error ->
            isGeneratingOneTime.value = false
            // Falls back to a fixed German text when the error carries no message.
            errorMessage.value = error.message ?: "Einmal-Code konnte nicht generiert werden."
        }
}
