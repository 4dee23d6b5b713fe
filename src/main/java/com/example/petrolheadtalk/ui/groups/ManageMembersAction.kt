/*
 * Holds one group for its lifetime; calling it forwards that group with the groupToManageMembers
 * state to setGroupToManageMembers, with no other effect.
 */
package com.example.petrolheadtalk.ui.groups

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.models.Group

/** Merkt diese Gruppe zur Mitgliederverwaltung vor. */
internal class ManageMembersAction(
    private val group: Group,
    private val groupToManageMembers: MutableState<Group?>,
) : () -> Unit {
    override fun invoke() {
        setGroupToManageMembers(groupToManageMembers, group)
    }
}
