package com.example.petrolheadtalk.ui.groups

import com.example.petrolheadtalk.data.models.Group

/** Klick auf Gruppe in der Liste: wählt sie aus. */
internal class SelectGroupAction(
    private val onGroupSelected: (Group) -> Unit,
    private val group: Group,
) : () -> Unit {
    /**
     * Holds the group at construction, so the click always reports this one entry.
     */
    override fun invoke() {
        onGroupSelected(group)
    }
}
