/*
 * Requests a pairing token for this device and puts it, with a waiting status, into the UI state.
 * It then launches pairingPoller in the given scope so the wait goes on after this function
 * returns. On failure it shows the error message and starts no poller.
 */
package com.example.petrolheadtalk.ui.auth

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.api.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun pairingStarter(
    scope: CoroutineScope,
    client: ApiClient,
    defaultDeviceName: String,
    isLoadingState: MutableState<Boolean>,
    pairingTokenState: MutableState<String>,
    pairingStatusState: MutableState<String>,
    isPairingModeState: MutableState<Boolean>,
    manager: SessionManager,
    onAuthSuccess: () -> Unit,
    errorMessageState: MutableState<String>
) {
    val result = client.initPairing(defaultDeviceName)
    if (result.isSuccess) {
        val pairResp = result.getOrThrow()
        setIsLoading(isLoadingState, false)
        setPairingToken(pairingTokenState, pairResp.pairingToken)
        setPairingStatus(pairingStatusState, "Warte auf Scan vom Hauptgerät...")

        // Launched rather than awaited, so this function returns at once. The poller runs in the
        // given scope for as long as pairing mode stays true.
        scope.launch { pairingPoller(client, pairResp, isPairingModeState, manager, onAuthSuccess) }
    } else {
        setIsLoading(isLoadingState, false)
        // There is no fallback text here, so a null exception message is passed on as null.
        setErrorMessage(errorMessageState, result.exceptionOrNull()?.message)
    }
}
