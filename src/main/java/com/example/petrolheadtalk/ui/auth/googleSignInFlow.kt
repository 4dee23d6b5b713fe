/*
 * Runs a Google sign-in in two steps: GoogleAuthHelper supplies an ID token, then the API
 * exchanges it for a session, which is saved before onAuthSuccess is called. A failure at either
 * step is reported through errorMessageState. Each branch that completes passes false to
 * setGoogleLoading.
 */
package com.example.petrolheadtalk.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.petrolheadtalk.auth.GoogleAuthHelper
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.api.SessionManager

suspend fun googleSignInFlow(
    context: Context,
    client: ApiClient,
    defaultDeviceName: String,
    isGoogleLoadingState: MutableState<Boolean>,
    manager: SessionManager,
    onAuthSuccess: () -> Unit,
    errorMessageState: MutableState<String>
) {
    GoogleAuthHelper.signInWithGoogle(context)
        .onSuccess { idToken ->
            val result = client.loginWithGoogle(
                idToken = idToken,
                deviceName = defaultDeviceName
            )

            // Loading is ended before the login result is checked, so success and failure both end
            // it.
            setGoogleLoading(isGoogleLoadingState, false)

            if (result.isSuccess) {
                val response = result.getOrThrow()
                manager.saveSession(response.token, response.user)
                onAuthSuccess()
            } else {
                setErrorMessage(
                    errorMessageState,
                    result.exceptionOrNull()?.message ?: "Google-Anmeldung fehlgeschlagen"
                )
            }
        }
        .onFailure { error ->
            setGoogleLoading(isGoogleLoadingState, false)
            val msg = error.message
            // Only messages containing "canceled" in any case are hidden. For example, "Sign-in
            // Canceled" shows no text, while a null message shows the fallback text.
            if (msg == null || !msg.contains("canceled", ignoreCase = true)) {
                setErrorMessage(errorMessageState, msg ?: "Google-Anmeldung abgebrochen")
            }
        }
}
