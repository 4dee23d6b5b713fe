/*
 * Gives Robolectric UI tests of MainActivity a fresh BackendStandIn for every test. Order matters:
 * the backend is started and its URL written to SessionManager before any test calls launch, and
 * after the test the activity scenario is closed before the backend. launch records the scenario
 * for that cleanup. call, and the register, signIn, createGroup and joinGroup helpers built on it,
 * act as other devices over HTTP. waitForText and waitUntil poll the Compose tree and report all
 * on-screen texts when they time out.
 */
package com.example.petrolheadtalk

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.data.models.Group
import com.example.petrolheadtalk.data.models.GroupResponse
import com.example.petrolheadtalk.data.models.RegisterDeviceResponse
import com.example.petrolheadtalk.stubs.BackendStandIn
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the backend stand-in on 127.0.0.1, points the app at it and grants what a user would;
 * other drivers are played by plain HTTP calls.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
abstract class AppTestBase {
    /**
     * Starts no activity itself; its node queries find whatever activity launch has started.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Passed to BackendStandIn when it starts; subclasses may override it.
     */
    protected open val floorTimeoutMs = 20_000L
    protected lateinit var backend: BackendStandIn
    /**
     * Holds only the latest launch, so a test that launches twice must close the first scenario
     * itself.
     */
    protected var scenario: ActivityScenario<MainActivity>? = null
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Builds a new SessionManager over the application context on each access.
     */
    protected val session get() = SessionManager(context)

    private val http = OkHttpClient()
    /**
     * ignoreUnknownKeys lets responses carry fields that the app's models lack.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Before
    fun startBackend() {
        // start returns the backend, so its url is available on the next line, before any activity
        // reads it.
        backend = BackendStandIn(floorTimeoutMs).start()
        session.setServerUrl(backend.url)
        shadowOf(context as Application).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA
        )
    }

    @After
    fun stopBackend() {
        // Null when the test never launched an activity.
        scenario?.close()
        backend.close()
    }

    protected fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenario = it }

    /** Sends one request as another device would; returns status and body. */
    protected fun call(method: String, path: String, token: String? = null, body: String? = null): Pair<Int, String> {
        val builder = Request.Builder().url(backend.url + path)
        token?.let { builder.header("Authorization", "Bearer $it") }
        // GET and DELETE send no body; other methods send the given JSON or an empty object. For
        // example, an authorize POST with only a token sends {}.
        val requestBody = if (method == "GET" || method == "DELETE") null else (body ?: "{}").toRequestBody("application/json".toMediaType())
        builder.method(method, requestBody)
        // Runs synchronously on the test thread; use closes the response after the body is read.
        http.newCall(builder.build()).execute().use { return it.code to it.body.string() }
    }

    /**
     * The name is inserted into the JSON without escaping, so callers pass plain names such as
     * Anna.
     */
    protected fun register(name: String): RegisterDeviceResponse =
        json.decodeFromString(call("POST", "/api/auth/register", body = """{"device_name":"Testgerät","default_name":"$name"}""").second)

    /** Registers a driver and stores the session as the app would after sign-in. */
    protected fun signIn(name: String): RegisterDeviceResponse =
        register(name).also { session.saveSession(it.token, it.user) }

    /**
     * Only the group from the response is returned.
     */
    protected fun createGroup(token: String, name: String, displayName: String): Group =
        json.decodeFromString<GroupResponse>(
            call("POST", "/api/groups", token, """{"name":"$name","creator_display_name":"$displayName"}""").second
        ).group

    /**
     * Returns just the status code, such as 200 on success or 404 for a code that no longer works,
     * as the tests expect.
     */
    protected fun joinGroup(token: String, code: String, displayName: String): Int =
        call("POST", "/api/groups/join", token, """{"invite_code":"$code","display_name":"$displayName"}""").first

    /**
     * Matches substrings, so waiting for Alpentour is also satisfied by the text Mitglieder:
     * Alpentour.
     */
    protected fun waitForText(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Every text on screen, one entry per text node. */
    protected fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /** Fails with the texts on screen, so a timeout shows where the app stood. */
    protected fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // compose.waitUntil re-evaluates condition until it holds or timeoutMs passes.
        try {
            compose.waitUntil(timeoutMs, condition)
        } catch (e: ComposeTimeoutException) {
            // runCatching keeps the original timeout as the cause even if listing the texts fails
            // too; in that case the message shows null.
            throw AssertionError("Timed out; on screen: ${runCatching { texts() }.getOrNull()}", e)
        }
    }
}
