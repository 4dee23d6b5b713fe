/*
 * Binds one group at construction; each invocation passes that same group and the groupToInvite
 * state to setGroupToInvite.
 */
package com.example.petrolheadtalk.ui.groups

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.models.Group

/** Merkt diese Gruppe zum Einladen vor. */
internal class InviteGroupAction(
    private val group: Group,
    private val groupToInvite: MutableState<Group?>,
) : () -> Unit {
    override fun invoke() {
        setGroupToInvite(groupToInvite, group)
    }
}
