package com.example.petrolheadtalk.ui.groups

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.models.Group

/** Merkt diese Gruppe zum Aendern des Namens vor. */
internal class EditGroupNameAction(
    private val group: Group,
    private val groupToEditName: MutableState<Group?>,
) : () -> Unit {
    /**
     * Only marks the group; the actual rename happens later in runUpdateGroupName.
     */
    override fun invoke() {
        setGroupToEditName(groupToEditName, group)
    }
}
