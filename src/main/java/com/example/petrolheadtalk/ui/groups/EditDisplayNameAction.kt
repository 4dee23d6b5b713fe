package com.example.petrolheadtalk.ui.groups

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.models.Group

/** Merkt diese Gruppe zum Aendern des Anzeigenamens vor. */
internal class EditDisplayNameAction(
    private val group: Group,
    private val groupToEditName: MutableState<Group?>,
) : () -> Unit {
    /**
     * Only marks the group; the actual rename happens later in runUpdateGroupDisplayName.
     */
    override fun invoke() {
        setGroupToEditName(groupToEditName, group)
    }
}
