/*
 * Deletes a group through the API and then resets the screen state. Success clears the deleting
 * flag and the pending group and reloads the list through loadGroups; failure clears the same
 * state and opens an alert.
 */
package com.example.petrolheadtalk.ui.groups

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.models.Group
import kotlinx.coroutines.CoroutineScope

/** Loescht die Gruppe und laedt die Liste neu oder zeigt Fehler. */
internal suspend fun runDeleteGroup(
    apiClient: ApiClient,
    group: Group,
    isDeletingGroup: MutableState<Boolean>,
    groupToDelete: MutableState<Group?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    groups: MutableState<List<Group>>,
    errorMsg: MutableState<String>,
    alertDialogInfo: MutableState<Pair<String, String>?>,
) {
    val callResult = apiClient.deleteGroup(group.id)
    // Only a successful delete triggers a reload; a failed one leaves groups untouched here.
    if (callResult.isSuccess) {
        setIsDeletingGroup(isDeletingGroup, false)
        setGroupToDelete(groupToDelete, null)
        loadGroups(scope, isLoading, apiClient, groups, errorMsg)
    }
    val error = callResult.exceptionOrNull()
    if (error != null) {
        setIsDeletingGroup(isDeletingGroup, false)
        setGroupToDelete(groupToDelete, null)
        // The title is fixed; the body uses the exception message, or a fixed fallback when that
        // is null.
        setAlertDialogInfo(
            alertDialogInfo,
            "Fehler beim L\u00f6schen" to (error.message ?: "Die Gruppe konnte nicht gel\u00f6scht werden."),
        )
    }
}
