/*
 * Replaces the group's static invite code through the API and hands the group returned by the
 * server to the caller, which owns the displayed group. isRerolling is only cleared here, on both
 * outcomes, and a failure only sets errorMessage.
 */
package com.example.petrolheadtalk.ui.groups.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.models.Group

internal suspend fun rerollGroupInviteCode(
    apiClient: ApiClient,
    group: Group,
    onGroupUpdated: (Group) -> Unit,
    context: Context,
    isRerolling: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    apiClient.rerollGroupInviteCode(group.id)
        .onSuccess { response ->
            isRerolling.value = false
            // Pass the updated group to the caller
            onGroupUpdated(response.group)
            // Shown only on success, after onGroupUpdated has received the new group.
            Toast.makeText(context, "Neuer statischer Code generiert!", Toast.LENGTH_SHORT).show()
        }
        .onFailure { error ->
            isRerolling.value = false
            // Falls back to a fixed German text when the error has no message.
            errorMessage.value = error.message ?: "Code konnte nicht neu generiert werden."
        }
}
