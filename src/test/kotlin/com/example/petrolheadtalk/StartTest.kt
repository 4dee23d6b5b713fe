/*
 * Checks the first screen after start: the registration screen when no session is stored, and the
 * server's group list when a signed-in user already has a group.
 */
package com.example.petrolheadtalk

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test

class StartTest : AppTestBase() {
    @Test
    fun withoutSessionShowsAuthScreen() {
        launch()
        waitForText("Gerät registrieren")
        compose.onNodeWithText("Meine Fahrergruppen").assertDoesNotExist()
    }

    @Test
    fun withStoredSessionShowsGroupsFromServer() {
        val me = signIn("Anna")
        createGroup(me.token, "Alpentour", "Anna")
        launch()
        waitForText("Alpentour")
        compose.onNodeWithText("Meine Fahrergruppen").assertIsDisplayed()
    }
}
