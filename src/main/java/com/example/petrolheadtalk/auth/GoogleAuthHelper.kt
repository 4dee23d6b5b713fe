package com.example.petrolheadtalk.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.example.petrolheadtalk.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlin.coroutines.cancellation.CancellationException

/**
 * Google sign-in through Credential Manager. Only the Google ID token is returned; the backend
 * verifies it against the web client id.
 */
object GoogleAuthHelper {
    /**
     * Every failure, including the user closing the account picker, comes back as a failure that
     * keeps the exception's own message.
     */
    suspend fun signInWithGoogle(context: Context): Result<String> {
        return try {
            val option = GetGoogleIdOption.Builder()
                .setServerClientId(context.getString(R.string.google_web_client_id))
                .setFilterByAuthorizedAccounts(false)
                .build()
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            val response = CredentialManager.create(context).getCredential(context, request)
            Result.success(GoogleIdTokenCredential.createFrom(response.credential.data).idToken)
        } catch (e: CancellationException) {
            // Coroutine cancellation is passed on so a left screen does not report an error.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
