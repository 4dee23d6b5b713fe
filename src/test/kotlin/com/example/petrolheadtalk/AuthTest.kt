/*
 * Drives the start screen through registration, a failing server, second-device pairing and Google
 * sign-in, checking both the screen and what SessionManager stored. AUTH_TEXTS names the start
 * screen's own texts, so any other text counts as something new, such as an error message or the
 * pairing token.
 */
package com.example.petrolheadtalk

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.petrolheadtalk.stubs.ShadowGoogleCredentialManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTestBase() {
    @Test
    fun registeringLandsOnGroupListWithDriverName() {
        launch()
        compose.onNodeWithText("Fahrername").performTextInput("Anna")
        compose.onNodeWithText("Gerät registrieren").performClick()
        waitForText("Fahrer: Anna")
        assertEquals("Anna", session.getUser()?.defaultName)
    }

    @Test
    fun serverRefusalShowsItsMessage() {
        // Every request path gains an extra leading segment; the test then waits for any new
        // non-blank text and expects no stored session.
        session.setServerUrl(backend.url + "/kein-dienst")
        launch()
        compose.onNodeWithText("Fahrername").performTextInput("Anna")
        compose.onNodeWithText("Gerät registrieren").performClick()
        waitUntil { texts().any { it.isNotBlank() && it !in AUTH_TEXTS } }
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun pairedSecondDeviceLandsOnGroupListAsSameUser() {
        val main = register("Anna")
        launch()
        compose.onNodeWithText("Als Zweitgerät anmelden").performClick()
        waitForText("Warte auf Scan vom Hauptgerät...")
        compose.onNodeWithContentDescription("QR-Code").assertExists()
        // The pairing token is the first text that is neither start-screen text nor the waiting
        // message; authorizing it with the main device's token signs this device in.
        val token = texts().first { it.isNotBlank() && it !in AUTH_TEXTS && !it.startsWith("Warte") }
        assertEquals(200, call("POST", "/api/auth/pair/authorize/$token", main.token).first)
        waitForText("Fahrer: Anna", timeoutMs = 15_000)
        assertEquals(main.user.id, session.getUser()?.id)
    }

    @Test
    fun googleSignInLandsOnGroupListAndCancelShowsNoError() {
        // The first sign-in attempt is cancelled. The wait below needs the flag cleared and the
        // button back, and after that only start-screen texts may remain.
        ShadowGoogleCredentialManager.cancelNext = true
        launch()
        compose.onNodeWithText("Mit Google anmelden").performClick()
        waitUntil { !ShadowGoogleCredentialManager.cancelNext && texts().contains("Mit Google anmelden") }
        assertTrue(texts().all { it in AUTH_TEXTS })

        compose.onNodeWithText("Mit Google anmelden").performClick()
        waitForText("Meine Fahrergruppen")
        assertTrue(session.getUser()!!.isGoogleLinked)
    }

    private companion object {
        val AUTH_TEXTS = setOf(
            "PetrolHeadTalk", "Fahrername", "Gerät registrieren", "Als Zweitgerät anmelden", "Mit Google anmelden", "Abbrechen", "Anna"
        )
    }
}
