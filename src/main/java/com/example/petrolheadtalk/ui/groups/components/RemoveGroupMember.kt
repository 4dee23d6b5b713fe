/*
 * Asks the server to remove one member from a group and mirrors the outcome in Compose state owned
 * by the caller. The busy flag is only cleared here, and memberToRemove is reset on both outcomes,
 * so anything keyed on it closes either way.
 */
package com.example.petrolheadtalk.ui.groups.components

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.models.Group
import com.example.petrolheadtalk.data.models.Member

internal suspend fun removeGroupMember(
    apiClient: ApiClient,
    group: Group,
    toRemove: Member,
    onMemberRemoved: () -> Unit,
    isRemovingMember: MutableState<Boolean>,
    members: MutableState<List<Member>>,
    memberToRemove: MutableState<Member?>,
    errorMessage: MutableState<String?>
) {
    apiClient.removeMember(group.id, toRemove.userId)
        .onSuccess {
            isRemovingMember.value = false
            // Remove from local list
            members.value = members.value.filterNot { it.userId == toRemove.userId }
            // The filter drops every entry with that userId, so duplicate rows for one user all
            // disappear.
            memberToRemove.value = null
            // Runs last, once the local list no longer holds the member; it is skipped on failure.
            onMemberRemoved()
        }
        .onFailure { e ->
            isRemovingMember.value = false
            errorMessage.value = e.message ?: "Entfernen fehlgeschlagen"
            // The list stays unchanged on failure.
            memberToRemove.value = null
        }
}
