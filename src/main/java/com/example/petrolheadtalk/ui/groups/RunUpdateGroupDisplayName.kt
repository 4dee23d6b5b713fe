/*
 * Renames a group via the API and then resets the rename dialog state. Whether the call succeeds
 * or fails, the updating flag and groupToEditName are cleared; success also reloads the groups
 * list through loadGroups, and failure reports the error in alertDialogInfo.
 */
package com.example.petrolheadtalk.ui.groups

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.models.Group
import kotlinx.coroutines.CoroutineScope

/** Speichert den neuen Anzeigenamen in der Gruppe und laedt die Liste neu oder zeigt Fehler. */
internal suspend fun runUpdateGroupDisplayName(
    apiClient: ApiClient,
    group: Group,
    newName: String,
    isUpdatingDisplayName: MutableState<Boolean>,
    groupToEditName: MutableState<Group?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    groups: MutableState<List<Group>>,
    errorMsg: MutableState<String>,
    alertDialogInfo: MutableState<Pair<String, String>?>,
) {
    // newName is sent exactly as given; this function does no trimming or empty check on it.
    val callResult = apiClient.updateGroupDisplayName(group.id, newName)
    if (callResult.isSuccess) {
        setIsUpdatingDisplayName(isUpdatingDisplayName, false)
        // Clearing the pending group here ends the edit once the server accepts the name.
        setGroupToEditName(groupToEditName, null)
        loadGroups(scope, isLoading, apiClient, groups, errorMsg)
    }
    val error = callResult.exceptionOrNull()
    if (error != null) {
        setIsUpdatingDisplayName(isUpdatingDisplayName, false)
        setGroupToEditName(groupToEditName, null)
        // The alert pairs a fixed title with the error message, or fallback text if none.
        setAlertDialogInfo(
            alertDialogInfo,
            "Fehler beim \u00c4ndern des Namens" to
                (error.message ?: "Der Anzeigename konnte nicht aktualisiert werden."),
        )
    }
}
