/*
 * Leaves a group through the API and settles the shared UI state either way. Both outcomes reset
 * isLeavingGroup and groupToLeave; success then refreshes the list via loadGroups, while an error
 * fills alertDialogInfo instead.
 */
package com.example.petrolheadtalk.ui.groups

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.models.Group
import kotlinx.coroutines.CoroutineScope

/** Verlaesst die Gruppe und laedt die Liste neu oder zeigt Fehler. */
internal suspend fun runLeaveGroup(
    apiClient: ApiClient,
    group: Group,
    isLeavingGroup: MutableState<Boolean>,
    groupToLeave: MutableState<Group?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    groups: MutableState<List<Group>>,
    errorMsg: MutableState<String>,
    alertDialogInfo: MutableState<Pair<String, String>?>,
) {
    val callResult = apiClient.leaveGroup(group.id)
    if (callResult.isSuccess) {
        setIsLeavingGroup(isLeavingGroup, false)
        setGroupToLeave(groupToLeave, null)
        // The refresh gets the caller's scope, isLoading and errorMsg, so its loading and error
        // state use the screen's values.
        loadGroups(scope, isLoading, apiClient, groups, errorMsg)
    }
    val error = callResult.exceptionOrNull()
    if (error != null) {
        setIsLeavingGroup(isLeavingGroup, false)
        setGroupToLeave(groupToLeave, null)
        // A null exception message falls back to fixed text, so the alert body is never empty.
        setAlertDialogInfo(
            alertDialogInfo,
            "Fehler beim Verlassen" to (error.message ?: "Die Gruppe konnte nicht verlassen werden."),
        )
    }
}
