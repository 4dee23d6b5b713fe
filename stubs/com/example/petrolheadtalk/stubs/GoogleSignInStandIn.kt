// Stands in for Google's sign-in service behind the platform Credential Manager
// (android.credentials.CredentialManager), which Robolectric does not provide. As a Robolectric
// shadow it answers androidx CredentialManager.getCredential with a Google ID token credential for
// one test Google account, or with a user cancel when cancelNext is set. The ID token is an
// unsigned JWT ("header.payload.sig"); BackendStandIn reads sub, email and name from its payload.
package com.example.petrolheadtalk.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowGoogleCredentialManager {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        // Only a request that asks for a Google ID token finds the test account.
        val asksForGoogle = request.credentialOptions.any {
            it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL ||
                it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL
        }
        val error = when {
            cancelNext -> GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "User canceled the sign-in")
            !asksForGoogle -> GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")
            else -> null
        }
        cancelNext = false
        if (error != null) {
            executor.execute { callback.onError(error) }
            return
        }
        val data = GoogleIdTokenCredential.Builder()
            .setId(TEST_EMAIL)
            .setIdToken(ID_TOKEN)
            .setDisplayName(TEST_NAME)
            .build()
            .data
        val credential = Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    companion object {
        const val TEST_SUBJECT = "104920375518832906417"
        const val TEST_EMAIL = "fahrer.test@gmail.example"
        const val TEST_NAME = "Test Fahrer"

        /** When set, the next sign-in ends as if the user closed the account picker. */
        @JvmStatic
        @Volatile
        var cancelNext = false

        /** Unsigned JWT: base64url header and payload ({sub, email, name, ...}) and a dummy signature. */
        @JvmStatic
        val ID_TOKEN: String = run {
            val header = buildJsonObject {
                put("alg", "none")
                put("typ", "JWT")
            }
            val payload = buildJsonObject {
                put("iss", "https://accounts.google.com")
                put("sub", TEST_SUBJECT)
                put("email", TEST_EMAIL)
                put("email_verified", true)
                put("name", TEST_NAME)
            }
            val encoder = Base64.getUrlEncoder().withoutPadding()
            listOf(header, payload).joinToString(".") { encoder.encodeToString(it.toString().toByteArray()) } + ".sig"
        }
    }
}
