/*
 * Polls the API with the pairing token until a session arrives, then saves it and calls
 * onAuthSuccess. If pairing mode is left first, it stops without signing in.
 */
package com.example.petrolheadtalk.ui.auth

import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.data.models.PairingInitResponse
import kotlinx.coroutines.delay

suspend fun pairingPoller(
    client: ApiClient,
    pairResp: PairingInitResponse,
    isPairingModeState: MutableState<Boolean>,
    manager: SessionManager,
    onAuthSuccess: () -> Unit
) {
    // Polls every two seconds until pairing succeeds or pairing mode is left
    while (isPairingMode(isPairingModeState)) {
        delay(2000)
        // Failed polls are ignored and the loop tries again. The mode is checked before each
        // delay, so leaving pairing mode during a delay still allows one more poll.
        val pollResult = client.pollPairing(pairResp.pairingToken)

        if (pollResult.isSuccess) {
            val response = pollResult.getOrThrow()
            manager.saveSession(response.token, response.user)
            onAuthSuccess()
            return
        }
    }
}
