package com.example.petrolheadtalk.ui.groups

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.models.Group
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One-line state setters used by the group actions; a null group closes the matching dialog.

internal fun setGroupToDelete(state: MutableState<Group?>, group: Group?) {
    state.value = group
}

internal fun setGroupToEditName(state: MutableState<Group?>, group: Group?) {
    state.value = group
}

internal fun setGroupToInvite(state: MutableState<Group?>, group: Group?) {
    state.value = group
}

internal fun setGroupToLeave(state: MutableState<Group?>, group: Group?) {
    state.value = group
}

internal fun setGroupToManageMembers(state: MutableState<Group?>, group: Group?) {
    state.value = group
}

internal fun setIsDeletingGroup(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setIsLeavingGroup(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setIsUpdatingDisplayName(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setAlertDialogInfo(
    state: MutableState<Pair<String, String>?>,
    value: Pair<String, String>?
) {
    state.value = value
}

/**
 * Reloads the group list in scope. isLoading is set before the request starts and cleared on both
 * outcomes; on failure the old list stays and errorMsg gets the message ("" when there is none).
 */
internal fun loadGroups(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    apiClient: ApiClient,
    groups: MutableState<List<Group>>,
    errorMsg: MutableState<String>
) {
    isLoading.value = true
    scope.launch {
        apiClient.listGroups()
            .onSuccess { response ->
                groups.value = response.groups ?: emptyList()
                isLoading.value = false
            }
            .onFailure { ex ->
                errorMsg.value = ex.message ?: ""
                isLoading.value = false
            }
    }
}
