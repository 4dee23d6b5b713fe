package com.example.petrolheadtalk.ui.drive.components

import com.example.petrolheadtalk.service.PttState

// Sorts the member who is currently speaking to the front.
class MemberSpeakerComparator<T>(private val pttState: PttState) : Comparator<T> {
    /**
     * false sorts before true, so whichever item equals the speaker name comes first. When not
     * Receiving, both flags are false and the result is 0.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (pttState as? PttState.Receiving)?.speakerName == b,
        (pttState as? PttState.Receiving)?.speakerName == a,
    )
}
