package com.example.petrolheadtalk.ui.auth

import androidx.compose.runtime.MutableState

// One-line state accessors shared by the auth flows, so the flows read and write the screen's
// states in one place.

internal fun setGoogleLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** A null message is stored as "", which the screen treats as no error. */
internal fun setErrorMessage(state: MutableState<String>, value: String?) {
    state.value = value ?: ""
}

internal fun setIsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setPairingToken(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setPairingStatus(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun isPairingMode(state: MutableState<Boolean>): Boolean = state.value

internal fun getDriverName(state: MutableState<String>): String = state.value
