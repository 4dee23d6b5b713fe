/*
 * Exercises the voice room. Anna uses the real app and VoiceChatService under Robolectric, while
 * Bob talks to the backend over a raw OkHttp WebSocket and collects every message in bobInbox.
 * enterRoom builds the service by hand, registers its binder and replays the start intent the
 * activity asked for, because Robolectric only records service starts and binds. Assertions look
 * at UI texts, Bob's inbox, Robolectric shadows and private service fields read by reflection.
 * Delays inside the service only elapse when the main looper clock is advanced, through advance
 * and waitWithClock.
 */
package com.example.petrolheadtalk

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.media.session.MediaSession
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import com.example.petrolheadtalk.data.models.FloorStatus
import com.example.petrolheadtalk.data.models.Group
import com.example.petrolheadtalk.data.models.RegisterDeviceResponse
import com.example.petrolheadtalk.realtime.ConnectionState
import com.example.petrolheadtalk.realtime.SignalingClient
import com.example.petrolheadtalk.service.VoiceChatService
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Anna drives in the app; Bob is a plain WebSocket client in the same group. */
class VoiceTest : AppTestBase() {
    /**
     * Overrides the base value. speakingTimeLimitEndsTurn expects the turn to end within 10 s,
     * which needs a limit below that.
     */
    override val floorTimeoutMs = 3_000L

    private lateinit var anna: RegisterDeviceResponse
    private lateinit var bob: RegisterDeviceResponse
    private lateinit var group: Group
    private lateinit var controller: ServiceController<VoiceChatService>
    /**
     * Copy-on-write, because OkHttp appends from its own reader thread while the test thread
     * reads.
     */
    private val bobInbox = CopyOnWriteArrayList<String>()
    private var bobSocket: WebSocket? = null
    private val app get() = context as Application
    /**
     * Valid only after enterRoom has built controller.
     */
    private val service get() = controller.get()

    /** Signs Anna in, opens the group's room and plays the system's part of starting the service. */
    private fun enterRoom(withBob: Boolean = true) {
        anna = signIn("Anna")
        group = createGroup(anna.token, "Alpentour", "Anna")
        bob = register("Bob")
        // Bob joins through the invite code, so his socket is accepted for the group.
        joinGroup(bob.token, group.inviteCode, "Bob")
        // With withBob false, Anna is alone in the room.
        if (withBob) connectBob()
        // The service is created before launch so its binder can be registered. Without that,
        // bindService from the app would find no service to connect to.
        controller = Robolectric.buildService(VoiceChatService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(context, VoiceChatService::class.java), service.onBind(null)
        )
        launch()
        waitForText("Alpentour")
        compose.onNodeWithText("Alpentour").performClick()
        // The activity's startService is only recorded. Replaying that intent through the
        // controller runs onStartCommand as the system would.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        waitForText("BEREIT ZUM SPRECHEN")
    }

    private fun connectBob() {
        // Turns the backend's http URL into ws. The token and groupId in the query pick Bob and
        // his room.
        val request = Request.Builder().url(backend.url.replace("http", "ws") + "/ws/talk?token=${bob.token}&groupId=${group.id}").build()
        bobSocket = OkHttpClient().newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { bobInbox += text }
            // Failures are ignored, including the one that follows cancel in closeRoom.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}
        })
        // Waits for the participants list that a newly joined socket receives, so Bob is online
        // before Anna enters.
        waitUntil { bobInbox.any { it.contains("participants_list") } }
    }

    /**
     * Sends a bare signaling message of the given type, for example floor_request, with no other
     * fields.
     */
    private fun bobSends(type: String) = bobSocket!!.send("""{"type":"$type"}""")

    /** Lets the main looper's clock run, for the service's delays. */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each poll first moves the looper clock by 100 ms, so delays posted by the service expire
     * while the test waits for real network replies.
     */
    private fun waitWithClock(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        waitUntil(timeoutMs) { advance(100); condition() }

    private fun rtc(): Any = field(service, "rtcEngine")!!
    /**
     * getDeclaredField only finds fields declared by the object's own class, not inherited ones.
     */
    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /**
     * Calls enabled() on the engine's audioTrack by reflection. Gives true while the microphone
     * track is on, and needs the engine to have created the track.
     */
    private fun microphoneOn() = field(rtc(), "audioTrack")!!.javaClass.getMethod("enabled").invoke(field(rtc(), "audioTrack")) as Boolean

    /**
     * The unmerged tree finds the description even if a parent node merges its semantics.
     */
    private fun ptt() = compose.onNodeWithContentDescription("PTT", useUnmergedTree = true)

    @After
    fun closeRoom() {
        bobSocket?.cancel()
        // Some tests never call enterRoom, and reading an uninitialized lateinit would throw.
        if (this::controller.isInitialized) controller.destroy()
    }

    @Test
    fun enteringRoomShowsReadyNotificationMembersAndPing() {
        enterRoom()
        waitForText("Bob")
        compose.onNodeWithText("Anna", substring = true).assertExists()
        // Starting the service must post a foreground notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val pc = field(rtc(), "peerConnection")!!
        // Waits until the peer connection holds a remote description, the backend's answer, and
        // then requires at least one remote candidate.
        waitWithClock { pc.javaClass.getMethod("getRemoteDescription").invoke(pc) != null }
        assertTrue((pc.javaClass.getMethod("getRemoteCandidates").invoke(pc) as List<*>).isNotEmpty())
        // The offer is handled by the server and never forwarded to Bob.
        assertTrue(bobInbox.none { it.contains("offer") })
        // The ping reading only appears once the clock has run.
        waitWithClock { texts().any { it.startsWith("Ping:") } }
    }

    @Test
    fun holdingButtonTalksWithMicrophoneAndReleaseReturnsToReady() {
        enterRoom()
        // Presses without releasing, so the service asks for the floor.
        ptt().performTouchInput { down(center) }
        waitForText("DU SPRICHST")
        assertTrue(microphoneOn())
        // The grant is broadcast to the whole room, so Bob must see it naming Anna's user id.
        assertTrue(bobInbox.any { it.contains("floor_granted") && it.contains(anna.user.id) })
        ptt().performTouchInput { up() }
        waitForText("BEREIT ZUM SPRECHEN")
        assertFalse(microphoneOn())
        // The release must reach the server, which then broadcasts floor_released to Bob.
        waitUntil { bobInbox.any { it.contains("floor_released") } }
    }

    @Test
    fun toggleModeTapStartsAndEndsTalking() {
        enterRoom()
        val handle = compose.onNodeWithContentDescription("Audio-Optionen", useUnmergedTree = true)
        // Opens the audio options, turns on toggle mode, then closes them with the same handle;
        // after that, single taps start and end talking.
        handle.performClick()
        compose.onNodeWithTag("toggleModeSwitch").performClick()
        handle.performClick()
        waitForText("Antippen zum Sprechen")
        ptt().performClick()
        waitForText("DU SPRICHST")
        ptt().performClick()
        waitForText("BEREIT ZUM SPRECHEN")
    }

    @Test
    fun releaseBeforeGrantWithdrawsRequestAndKeepsMicrophoneOff() {
        enterRoom()
        // Presses and releases in one gesture. Bob must then see floor_released, and the
        // microphone must stay off.
        ptt().performTouchInput { down(center); up() }
        waitUntil { bobInbox.any { it.contains("floor_released") } }
        waitForText("BEREIT ZUM SPRECHEN")
        assertFalse(microphoneOn())
    }

    @Test
    fun otherSpeakerIsShownFirstDucksMusicAndPressSendsNothing() {
        enterRoom()
        // The shadow records audio focus requests and abandons.
        val audio = shadowOf(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // Bob asks for the floor, and the server grants it to him in front of the whole room.
        bobSends("floor_request")
        waitForText("BOB SPRICHT...")
        // Ducking the music shows up as an audio focus request.
        assertNotNull(audio.lastAudioFocusRequest)
        // Of the two name texts, Bob's must come first, so the current speaker is listed at the
        // top.
        assertEquals("Bob", texts().first { it == "Bob" || it.startsWith("Anna") })
        // Only messages after this index count for the check below.
        val before = bobInbox.size
        // Pressing while Bob speaks must change nothing on screen and must send no request, so no
        // later grant or denial reaches Bob.
        ptt().performTouchInput { down(center); up() }
        compose.waitForIdle()
        assertTrue(texts().contains("BOB SPRICHT..."))
        bobSends("floor_released")
        waitForText("BEREIT ZUM SPRECHEN")
        // Bob's release must give the audio focus back.
        assertNotNull(audio.lastAbandonedAudioFocusRequest)
        assertTrue(bobInbox.drop(before).none { it.contains("floor_granted") || it.contains("floor_denied") })
    }

    @Test
    fun refusedRequestShowsBusyThenReadyAfterDelay() {
        enterRoom()
        // Calls the service's denial handler directly, with Bob as the speaker and no server round
        // trip.
        service.onFloorDenied(FloorStatus(true, bob.user.id, "Bob"))
        waitForText("LEITUNG BELEGT")
        // After 1 s of looper time the busy text must still show, so the delay before returning to
        // ready is longer than that.
        advance(1_000)
        assertTrue(texts().contains("LEITUNG BELEGT"))
        waitWithClock { texts().contains("BEREIT ZUM SPRECHEN") }
    }

    @Test
    fun speakingTimeLimitEndsTurn() {
        enterRoom()
        ptt().performTouchInput { down(center) }
        waitForText("DU SPRICHST")
        // Keeps pressing; the server's limit must end the turn within 10 s.
        waitForText("BEREIT ZUM SPRECHEN", timeoutMs = 10_000)
        assertTrue(bobInbox.any { it.contains("floor_timeout") })
        // Lifts the finger to finish the gesture.
        ptt().performTouchInput { up() }
    }

    @Test
    fun mediaButtonTogglesTalking() {
        enterRoom()
        // The system hands a media button press to the session's callback.
        val mediaSession = field(field(service, "mediaButtonManager")!!, "mediaSession") as MediaSession
        // The session's mCallback is a wrapper, and its own mCallback field is the callback the
        // app registered.
        val callback = field(field(mediaSession, "mCallback")!!, "mCallback") as MediaSession.Callback
        val press = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        // The same press, sent twice: the first starts talking and the second ends it.
        callback.onMediaButtonEvent(press)
        waitForText("DU SPRICHST")
        callback.onMediaButtonEvent(press)
        waitForText("BEREIT ZUM SPRECHEN")
    }

    @Test
    fun droppedSocketReconnects() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        // Gives the active network the internet capability before entering, so the app sees a
        // usable network when it reconnects.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        enterRoom()
        val before = bobInbox.size
        // Closes Anna's TCP connection from the server side, so her client sees a failure.
        backend.dropSockets(anna.user.id)
        // Maps each later message to (is peer_left, is peer_joined) and requires 0 ≤ first left <
        // last joined, allowing up to 20 s. For example, [left, joined] gives 0 in 0 until 1,
        // which is true. [joined] alone gives -1, which is false. [left] alone gives the empty
        // range 0 until -1, which is also false.
        waitWithClock(20_000) { bobInbox.drop(before).map { it.contains("peer_left") to it.contains("peer_joined") }.let { seen ->
            seen.indexOfFirst { it.first } in 0 until seen.indexOfLast { it.second } } }
        waitForText("BEREIT ZUM SPRECHEN")
    }

    @Test
    fun reconnectBeforeOldSocketClosedKeepsNewConnection() {
        anna = signIn("Anna")
        group = createGroup(anna.token, "Alpentour", "Anna")
        val calls = CopyOnWriteArrayList<String>()
        // A dynamic proxy for the listener interface records the name of each called method and
        // returns null.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SignalingClient.Listener::class.java)) { _, method, _ ->
            calls += method.name; null
        } as SignalingClient.Listener
        // Uses the client directly, without the service.
        val client = SignalingClient(backend.url, anna.token, group.id, listener)
        client.connect()
        waitUntil { client.connectionState.value == ConnectionState.Connected }
        // Disconnects and connects at once, so the new socket opens while the old one is still
        // closing.
        client.disconnect()
        client.connect()
        // Waits for the log line of the old socket's close, so that late close has surely
        // happened.
        waitUntil { ShadowLog.getLogsForTag("SignalingClient").any { it.msg.startsWith("WebSocket closed") } }
        waitUntil { client.connectionState.value == ConnectionState.Connected }
        // The new connection must outlive that close, and the listener must never have been told
        // of a disconnect.
        assertFalse(calls.contains("onDisconnected"))
        client.disconnect()
    }

    @Test
    fun leaveButtonStopsServiceAndReturnsToList() {
        enterRoom(withBob = false)
        compose.onNodeWithContentDescription("Raum verlassen", useUnmergedTree = true).performClick()
        waitForText("Meine Fahrergruppen")
        // Robolectric records the stop request, and its component must be VoiceChatService.
        assertEquals(VoiceChatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun overlayInBackgroundAndNotificationBringBackDrivingScreen() {
        // Enables the overlay in the session and grants the permission before entering, so the
        // service may add its overlay view.
        session.setOverlayEnabled(true)
        ShadowSettings.setCanDrawOverlays(true)
        enterRoom(withBob = false)
        // Moves the activity to STARTED, no longer resumed, as going to the background would; the
        // overlay is expected then.
        scenario!!.moveToState(Lifecycle.State.STARTED)
        // The window manager shadow lists the views added through addView, and the overlay is
        // among them.
        val views = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views
        val open = views.firstNotNullOf { findByDescription(it, "App öffnen") }
        open.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(VoiceChatService.ACTION_NAVIGATE_TO_DRIVE, opened.action)

        // The notification's content intent is a PendingIntent, and its shadow gives back the
        // saved Intent.
        val fromNotification = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        scenario!!.close()
        // Closes the activity and relaunches it with that intent, with the class set to
        // MainActivity, as a tap on the notification would.
        launch(fromNotification.setClass(context, MainActivity::class.java))
        waitForText("Alpentour")
        waitUntil { texts().any { it == "BEREIT ZUM SPRECHEN" } }
    }

    /**
     * Searches depth-first in child order. Returns the first view whose description equals the
     * text, or null if none does.
     */
    private fun findByDescription(view: View, description: String): View? {
        if (view.contentDescription == description) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findByDescription(view.getChildAt(i), description)?.let { return it }
        return null
    }
}
