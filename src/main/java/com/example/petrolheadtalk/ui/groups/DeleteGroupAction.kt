/*
 * Binds one group at construction and, when invoked as a no-argument callback, hands it with the
 * groupToDelete state to setGroupToDelete.
 */
package com.example.petrolheadtalk.ui.groups

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.models.Group

/** Merkt diese Gruppe zum Loeschen vor. */
internal class DeleteGroupAction(
    private val group: Group,
    private val groupToDelete: MutableState<Group?>,
) : () -> Unit {
    override fun invoke() {
        setGroupToDelete(groupToDelete, group)
    }
}
