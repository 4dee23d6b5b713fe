/*
 * Drives the settings screen of the app and checks both what the UI shows and what the server or
 * the local session stored afterwards. Each test signs a user in, launches the activity and opens
 * settings through openSettings, then acts on nodes found by their German texts, tags or content
 * descriptions. Server state is read back with raw HTTP requests through call, and local state
 * through session. Results from outside the app are faked with Robolectric shadows and
 * ShadowGoogleCredentialManager: the QR scanner, the overlay permission screen and Google sign-in.
 */
package com.example.petrolheadtalk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.data.models.PairingInitResponse
import com.google.zxing.client.android.Intents
import com.example.petrolheadtalk.stubs.ShadowGoogleCredentialManager
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class SettingsTest : AppTestBase() {
    /**
     * Lenient, so a pairing init reply with fields beyond PairingInitResponse still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Signs in before launch, so the app starts with a stored session. It waits for the group list
     * and then for the Konto section, so the next click never lands on the previous screen. It
     * returns the sign-in result, which tests use for the token and user id.
     */
    private fun openSettings(name: String = "Anna") = signIn(name).also {
        launch()
        waitForText("Meine Fahrergruppen")
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        waitForText("Konto")
    }

    /**
     * Acts as the new device: it asks for a pairing token without an Authorization header, as a
     * device that is not signed in would, and reads the token from the response body (second). The
     * signed-in user later types or scans this token.
     */
    private fun startPairingOnSecondDevice(): String =
        json.decodeFromString<PairingInitResponse>(call("POST", "/api/auth/pair/init", body = """{"new_device_name":"Tablet"}""").second).pairingToken

    @Test
    fun accountCardShowsNameAndTierFromServer() {
        val anna = signIn("Anna")
        // Renames the user on the server before launch, so seeing Anna Server proves the card
        // shows server data, not the name used at sign-in.
        call("PUT", "/api/users/me", anna.token, """{"default_name":"Anna Server"}""")
        launch()
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        waitForText("Anna Server")
        // The tier is expected in upper case.
        compose.onNodeWithText("FREE").assertIsDisplayed()
    }

    @Test
    fun driverNameChangeIsSavedAndEmptyNameIsRefused() {
        val anna = openSettings()
        compose.onNodeWithContentDescription("Fahrernamen ändern").performClick()
        // Clearing the field must disable Speichern, so an empty name cannot be sent at all.
        compose.onNodeWithText("Anzeigename").performTextClearance()
        compose.onNodeWithText("Speichern").assertIsNotEnabled()
        compose.onNodeWithText("Anzeigename").performTextInput("Schumi")
        compose.onNodeWithText("Speichern").performClick()
        waitForText("Schumi")
        // Checks the server copy and the session copy of the new name; the quotes make sure Schumi
        // is a whole JSON string value.
        assertTrue(call("GET", "/api/users/me", anna.token).second.contains("\"Schumi\""))
        assertEquals("Schumi", session.getUser()?.defaultName)
    }

    @Test
    fun authorizesSecondDeviceByTypedAndScannedTokenAndShowsServerError() {
        val anna = openSettings()
        val typed = startPairingOnSecondDevice()
        compose.onNodeWithText("Zweitgerät koppeln").performScrollTo().performClick()
        // Enters a made-up code first, so the server's refusal text must show in the dialog.
        compose.onNodeWithText("Kopplungscode").performTextInput("falsch")
        compose.onNodeWithText("Autorisieren").performClick()
        waitForText("ungültig")
        compose.onNodeWithText("Kopplungscode").performTextClearance()
        compose.onNodeWithText("Kopplungscode").performTextInput(typed)
        compose.onNodeWithText("Autorisieren").performClick()
        waitForText("erfolgreich autorisiert")
        // Polling as the second device must now return a session for Anna's user id, which proves
        // the authorization reached the server.
        assertTrue(call("GET", "/api/auth/pair/poll/$typed").second.contains(anna.user.id))
        compose.onNodeWithText("Schließen").performClick()

        // A fresh token, so the scan path is checked on its own.
        val scanned = startPairingOnSecondDevice()
        compose.onNodeWithText("Zweitgerät koppeln").performScrollTo().performClick()
        // The scan button starts an activity for result. Robolectric only records it, and the
        // block below answers it with a scan result that carries a pairing link, as a scanner app
        // would.
        compose.onNodeWithContentDescription("Scannen").performClick()
        compose.waitForIdle()
        scenario!!.onActivity {
            val shadow = shadowOf(it)
            val started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "petrolheadtalk://pair?token=$scanned"))
        }
        // The app must have taken the token out of the link and put it into the editable field.
        compose.onNode(hasSetTextAction() and hasText(scanned)).assertExists()
        compose.onNodeWithText("Autorisieren").performClick()
        waitForText("erfolgreich autorisiert")
        assertTrue(call("GET", "/api/auth/pair/poll/$scanned").second.contains(anna.user.id))
    }

    @Test
    fun linkingGoogleShowsLinkedEmail() {
        openSettings()
        compose.onNodeWithText("Google-Konto verknüpfen").performScrollTo().performClick()
        // The linked address must be the one ShadowGoogleCredentialManager hands out, and the
        // stored user must be marked as linked.
        waitForText(ShadowGoogleCredentialManager.TEST_EMAIL)
        assertTrue(session.getUser()!!.isGoogleLinked)
    }

    @Test
    fun overlayAsksForPermissionFirstAndThenStoresSetting() {
        openSettings()
        // The permission is not granted yet, so the first tap must open the system overlay
        // permission screen and leave the setting off.
        compose.onNodeWithTag("overlaySwitch").performScrollTo().performClick()
        val app = context as Application
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertFalse(session.isOverlayEnabled())

        // Grants the permission and taps again. The setting may be stored asynchronously, hence
        // waitUntil.
        ShadowSettings.setCanDrawOverlays(true)
        compose.onNodeWithTag("overlaySwitch").performClick()
        waitUntil { session.isOverlayEnabled() }
        compose.onNodeWithText("Links").performScrollTo().performClick()
        // Choosing Links must be stored as POSITION_LEFT.
        assertEquals(SessionManager.POSITION_LEFT, session.getOverlaySpeakerPosition())
    }

    @Test
    fun chosenServerIsStoredAndShown() {
        openSettings()
        compose.onNodeWithText("Verbundener Endpunkt").performScrollTo().performClick()
        compose.onNodeWithText("Lokal (Heimnetz)").performClick()
        // The expected URL is the entry of AVAILABLE_SERVERS that contains 192.168. It must be
        // both stored and shown.
        val chosen = SessionManager.AVAILABLE_SERVERS.first { it.contains("192.168") }
        assertEquals(chosen, session.getServerUrl())
        compose.onNodeWithText(chosen).assertIsDisplayed()
    }

    @Test
    fun appInfoShowsVersion() {
        openSettings()
        // The version shown must match the build's VERSION_NAME.
        compose.onNodeWithText(BuildConfig.VERSION_NAME).performScrollTo().assertIsDisplayed()
    }

    @Test
    fun logoutAfterConfirmationLandsOnAuthScreen() {
        openSettings()
        compose.onNodeWithText("Ausloggen").performScrollTo().performClick()
        // The first Ausloggen opens a confirmation whose button has the same text, so the last
        // matching node is the confirm button.
        compose.onAllNodesWithText("Ausloggen").onLast().performClick()
        waitForText("Gerät registrieren")
        assertFalse(session.isLoggedIn)
    }
}
