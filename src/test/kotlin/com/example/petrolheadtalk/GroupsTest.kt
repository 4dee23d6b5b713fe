/*
 * Runs the group screens end to end against the local backend. Each test seeds other drivers and
 * their groups over HTTP, then signs in or stores a session before launch, so the first screen
 * already reflects that data. Actions then go through the UI, and results are checked on screen or
 * by direct backend calls. One test instead talks to a MockWebServer through ApiClient to check
 * that replies with extra fields still decode.
 */
package com.example.petrolheadtalk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.petrolheadtalk.data.api.ApiClient
import com.google.zxing.client.android.Intents
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GroupsTest : AppTestBase() {
    /**
     * Used both to build links that the app must parse and to find invite links among the shown
     * texts.
     */
    private val linkPrefix = "petrolheadtalk://join?code="

    /**
     * While a dialog is open, its button label also exists on the screen behind it; the last
     * matching node is taken as the dialog's button.
     */
    private fun confirm(label: String) = compose.onAllNodesWithText(label).onLast().performClick()

    @Test
    fun createShowsGroupWithOwnNameAndSecondCreateIsRefusedByFreeTier() {
        signIn("Anna")
        launch()
        waitForText("Du bist noch in keiner Gruppe")
        compose.onNodeWithText("FREE").assertIsDisplayed()

        compose.onNodeWithText("Erstellen").performClick()
        compose.onNodeWithText("Gruppenname").performTextInput("Alpentour")
        confirm("Erstellen")
        waitForText("Alpentour")
        compose.onNodeWithText("Eigener Name: Anna").assertIsDisplayed()

        // A second group under FREE must be refused: the test waits for an error text and checks
        // that the name never appears.
        compose.onNodeWithText("Erstellen").performClick()
        compose.onNodeWithText("Gruppenname").performTextInput("Zweite Tour")
        confirm("Erstellen")
        waitForText("Fehler")
        assertFalse(texts().contains("Zweite Tour"))
    }

    @Test
    fun refusedListShowsServerErrorBanner() {
        val anna = register("Anna")
        // A token the backend never issued, so the first list load fails and shows the banner.
        session.saveSession("abgelaufen", anna.user)
        launch()
        waitForText("Sitzung ungültig")
        // Once the session is valid again, the reload after creating a group clears the banner.
        session.saveSession(anna.token, anna.user)
        compose.onNodeWithText("Erstellen").performClick()
        compose.onNodeWithText("Gruppenname").performTextInput("Alpentour")
        confirm("Erstellen")
        waitForText("Eigener Name: Anna")
        assertTrue(texts().none { it.contains("Sitzung ungültig") })
    }

    @Test
    fun createAndJoinAcceptRepliesWithFieldsTheAppDoesNotKnow() {
        val anna = signIn("Anna")
        val reply = call("POST", "/api/groups", anna.token, """{"name":"Alpentour","creator_display_name":"Anna"}""").second
        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse.Builder().body(reply.replaceFirst("{", """{"message":"ok",""")).build()) }
            server.start()
            // The client is built after the URL switch so its requests reach the mock server.
            session.setServerUrl(server.url("/").toString())
            val api = ApiClient(session)
            runBlocking {
                assertEquals("Alpentour", api.createGroup("Alpentour", "Anna").getOrThrow().group.name)
                assertEquals("Alpentour", api.joinGroup("ABC123", "Anna").getOrThrow().group.name)
            }
        }
    }

    @Test
    fun proTierShowsProBadge() {
        val anna = register("Anna")
        // The stored tier is upper case; the badge must still read PRO, and FREE must be gone.
        session.saveSession(anna.token, anna.user.copy(tier = "PRO"))
        launch()
        waitForText("PRO")
        compose.onNodeWithText("FREE").assertDoesNotExist()
    }

    @Test
    fun joinsByTypedCodePastedLinkAndScannedQrCode() {
        val typed = createGroup(register("Bob").token, "Nordschleife", "Bob")
        val pasted = createGroup(register("Carl").token, "Küstenfahrt", "Carl")
        val scanned = createGroup(register("Dora").token, "Passjagd", "Dora")
        signIn("Anna")
        val activity = launch()
        waitForText("Du bist noch in keiner Gruppe")

        compose.onNodeWithText("Code").performClick()
        compose.onNodeWithText("Einladungscode").performTextInput(typed.inviteCode)
        confirm("Beitreten")
        waitForText("Nordschleife")

        compose.onNodeWithText("Code").performClick()
        // The trailing &x=1 checks that only the code is kept: afterwards the field must hold
        // exactly pasted.inviteCode.
        compose.onNodeWithText("Einladungscode").performTextInput(linkPrefix + pasted.inviteCode + "&x=1")
        compose.onNode(hasSetTextAction() and hasText(pasted.inviteCode)).assertExists()
        confirm("Beitreten")
        waitForText("Küstenfahrt")

        compose.onNodeWithText("Code").performClick()
        compose.onNodeWithContentDescription("QR-Code scannen").performClick()
        // Lets the scanner launch happen before the started activities are inspected.
        compose.waitForIdle()
        activity.onActivity {
            val shadow = shadowOf(it)
            val started = shadow.nextStartedActivityForResult
            assertEquals(Intents.Scan.ACTION, started.intent.action)
            // Delivers a scanned link as the scanner's result; the field must then hold just the
            // code.
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, linkPrefix + scanned.inviteCode))
        }
        compose.onNode(hasSetTextAction() and hasText(scanned.inviteCode)).assertExists()
        confirm("Beitreten")
        waitForText("Passjagd")
    }

    @Test
    fun inviteLinkFromOutsideOpensJoinDialogOnlyWhenLoggedIn() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(linkPrefix + "ABC123"), context, MainActivity::class.java)
        launch(link)
        waitForText("Gerät registrieren")
        compose.onNodeWithText("Gruppe beitreten").assertDoesNotExist()
        // Closed here because scenario only keeps the latest launch, and the second launch below
        // replaces it.
        scenario!!.close()

        signIn("Anna")
        launch(link)
        waitForText("Gruppe beitreten")
        compose.onNode(hasSetTextAction() and hasText("ABC123")).assertExists()
    }

    @Test
    fun inviteSheetRerollsCodeAndMakesOneTimeCodeThatWorksOnce() {
        val anna = signIn("Anna")
        val group = createGroup(anna.token, "Alpentour", "Anna")
        launch()
        waitForText("Alpentour")
        compose.onNodeWithContentDescription("Einladung versenden").performClick()
        waitForText(linkPrefix + group.inviteCode)

        // Scrolled into view first, because the sheet's buttons may lie below the visible area at
        // this screen height.
        compose.onNodeWithText("Code neu generieren").performScrollTo().performClick()
        // Waits until the shown link carries a different code; the old code must then fail with
        // 404.
        waitUntil { texts().any { it.startsWith(linkPrefix) && !it.endsWith(group.inviteCode) } }
        val newCode = texts().first { it.startsWith(linkPrefix) }.removePrefix(linkPrefix)
        assertEquals(404, joinGroup(register("Bob").token, group.inviteCode, "Bob"))

        compose.onNodeWithText("Einmal-Code erstellen").performScrollTo().performClick()
        waitForText("Gültig bis")
        // Relies on the order of texts(): the one-time code is the text right before the one
        // starting with Gültig bis.
        val oneTime = texts().let { it[it.indexOfFirst { text -> text.startsWith("Gültig bis") } - 1] }
        // The first use succeeds and the second is refused, so the code works exactly once.
        assertEquals(200, joinGroup(register("Carl").token, oneTime, "Carl"))
        assertEquals(404, joinGroup(register("Dora").token, oneTime, "Dora"))
    }

    @Test
    fun membersSheetListsMembersAndCreatorRemovesOne() {
        val anna = signIn("Anna")
        val group = createGroup(anna.token, "Alpentour", "Anna")
        val bob = register("Bob")
        joinGroup(bob.token, group.inviteCode, "Bob")
        launch()
        waitForText("Alpentour")
        compose.onNodeWithContentDescription("Mitglieder anzeigen").performClick()
        waitForText("Bob")
        waitForText("Anna (Ersteller)")

        // Only Bob's row has a delete icon, because Anna is the creator and her own row never gets
        // one.
        compose.onNodeWithContentDescription("Mitglied entfernen").performClick()
        confirm("Entfernen")
        waitUntil { texts().none { it.startsWith("Bob") } }
        // Bob's token now gets 403 for the group, showing that the removal reached the backend.
        assertEquals(403, call("GET", "/api/groups/${group.id}", bob.token).first)
    }

    @Test
    fun creatorDeletesOwnGroupAndMemberLeavesOther() {
        val anna = signIn("Anna")
        createGroup(anna.token, "Alpentour", "Anna")
        val other = createGroup(register("Bob").token, "Nordschleife", "Bob")
        joinGroup(anna.token, other.inviteCode, "Anna")
        launch()
        waitForText("Nordschleife")

        compose.onNodeWithContentDescription("Gruppe löschen").performClick()
        confirm("Löschen")
        // Deleting Alpentour must leave the other group in place; the test then taps OK before
        // moving on.
        waitUntil { "Alpentour" !in texts() && "Nordschleife" in texts() }
        compose.onNodeWithText("OK").performClick()

        // Leaving the last group brings back the empty-list text.
        compose.onNodeWithContentDescription("Gruppe verlassen").performClick()
        confirm("Verlassen")
        waitForText("Du bist noch in keiner Gruppe")
    }

    @Test
    fun changedDisplayNameShowsOnCard() {
        val anna = signIn("Anna")
        createGroup(anna.token, "Alpentour", "Anna")
        launch()
        waitForText("Eigener Name: Anna")
        compose.onNodeWithContentDescription("Anzeigenamen bearbeiten").performClick()
        // Cleared first so the new name replaces any existing text instead of extending it.
        compose.onNodeWithText("Anzeigename").performTextClearance()
        compose.onNodeWithText("Anzeigename").performTextInput("Schumi")
        confirm("Speichern")
        waitForText("Eigener Name: Schumi")
    }
}
