/*
 * Registers this device with the API under the driver name held in driverNameState. On success it
 * stores the returned token and user and calls onAuthSuccess. On failure it shows the exception
 * message or a fallback.
 */
package com.example.petrolheadtalk.ui.auth

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.api.SessionManager

suspend fun registerDeviceAndSignIn(
    client: ApiClient,
    defaultDeviceName: String,
    driverNameState: MutableState<String>,
    isLoadingState: MutableState<Boolean>,
    manager: SessionManager,
    onAuthSuccess: () -> Unit,
    errorMessageState: MutableState<String>
) {
    // The name is read once before the request, so edits made during the call are not sent.
    val driverName = getDriverName(driverNameState)

    val result = client.registerDevice(
        deviceName = defaultDeviceName,
        defaultName = driverName
    )

    // Loading is ended before branching, so both outcomes end it.
    setIsLoading(isLoadingState, false)

    if (result.isSuccess) {
        val response = result.getOrThrow()
        manager.saveSession(response.token, response.user)
        onAuthSuccess()
    } else {
        setErrorMessage(
            errorMessageState,
            result.exceptionOrNull()?.message ?: "Verbindung fehlgeschlagen"
        )
    }
}
