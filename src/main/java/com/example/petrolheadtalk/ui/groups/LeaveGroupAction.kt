/*
 * A no-argument callback that, when invoked, hands its fixed group and the shared groupToLeave
 * state to setGroupToLeave.
 */
package com.example.petrolheadtalk.ui.groups

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.models.Group

/** Merkt diese Gruppe zum Verlassen vor. */
internal class LeaveGroupAction(
    private val group: Group,
    private val groupToLeave: MutableState<Group?>,
) : () -> Unit {
    override fun invoke() {
        setGroupToLeave(groupToLeave, group)
    }
}
