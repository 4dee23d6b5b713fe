/*
 * Keeps one OkHttp WebSocket to the server's talk endpoint for a group and turns its JSON text
 * frames into Listener callbacks. connect builds the socket URL from the server address, token and
 * group id, and socket events then move connectionState to Connected, Disconnected or Error. Each
 * incoming frame is decoded as a SignalMessage and routed by its type in handleMessage. The
 * request and send methods go the other way, encoding a SignalMessage onto the socket currently
 * held.
 */
package com.example.petrolheadtalk.realtime

import android.util.Log
import com.example.petrolheadtalk.data.models.FloorStatus
import com.example.petrolheadtalk.data.models.SignalMessage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class SignalingClient(
    private val serverUrl: String,
    private val token: String,
    private val groupId: String,
    private val listener: Listener
) {
    /**
     * All of these are called from inside OkHttp's WebSocket callbacks, so they run on OkHttp's
     * thread rather than the caller's.
     */
    interface Listener {
        fun onConnected()
        fun onDisconnected()
        fun onError(message: String)
        
        // Floor lifecycle callbacks
        fun onFloorGranted(speakerId: String, speakerName: String, status: FloorStatus)
        fun onFloorDenied(status: FloorStatus)
        fun onFloorReleased()
        fun onFloorTimeout()

        // Peer and status callbacks
        fun onPeerJoined(userId: String, username: String)
        fun onPeerLeft(userId: String, username: String)
        fun onParticipantsList(participants: List<String>)
        fun onFloorStatus(status: FloorStatus)
        
        // WebRTC callbacks
        fun onOfferReceived(sdp: String)
        fun onAnswerReceived(sdp: String)
        fun onCandidateReceived(candidateJson: String)
    }

    /**
     * Callbacks of any other socket, such as one still closing after disconnect, are ignored. It is
     * read under the lock that connect and disconnect hold, so a callback that comes before they
     * have set it waits for them.
     */
    private var webSocket: WebSocket? = null
        get() = synchronized(this) { field }
    /**
     * Server fields that SignalMessage lacks are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A read timeout of 0 lets an idle socket stay open. The 4-second pings make OkHttp fail the
     * socket, through onFailure, when the server stops answering.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(4, TimeUnit.SECONDS)
        .build()

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    @Synchronized
    fun connect() {
        // Only Disconnected or Error lets a new socket open, so repeated calls don't stack
        // sockets.
        if (_connectionState.value == ConnectionState.Connecting || _connectionState.value == ConnectionState.Connected) return
        
        _connectionState.value = ConnectionState.Connecting
        
        val wsUrl = serverUrl.replace("http://", "ws://").replace("https://", "wss://").trimEnd('/')
        val fullUrl = "$wsUrl/ws/talk?token=$token&groupId=$groupId"
        
        // The token is left out of the log
        Log.d("SignalingClient", "Connecting to WebSocket: $wsUrl/ws/talk?groupId=$groupId")
        
        val request = Request.Builder()
            .url(fullUrl)
            .build()
            
        // newWebSocket returns at once while the handshake goes on in the background, so the
        // outcome arrives only through the callbacks below.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (webSocket !== this@SignalingClient.webSocket) return
                Log.d("SignalingClient", "WebSocket connected successfully")
                _connectionState.value = ConnectionState.Connected
                listener.onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (webSocket !== this@SignalingClient.webSocket) return
                try {
                    // Any exception, whether from decoding or from a listener call inside
                    // handleMessage, is logged and the frame is dropped. The socket stays open.
                    val message = json.decodeFromString<SignalMessage>(text)
                    handleMessage(message)
                } catch (e: Exception) {
                    Log.e("SignalingClient", "Error parsing WebSocket message: $text", e)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("SignalingClient", "WebSocket closing: $code / $reason")
                if (webSocket !== this@SignalingClient.webSocket) return
                // onClosing only updates the state. The listener hears onDisconnected later, from
                // onClosed.
                _connectionState.value = ConnectionState.Disconnected
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("SignalingClient", "WebSocket closed: $code / $reason")
                if (webSocket !== this@SignalingClient.webSocket) return
                _connectionState.value = ConnectionState.Disconnected
                listener.onDisconnected()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e("SignalingClient", "WebSocket failure", t)
                if (webSocket !== this@SignalingClient.webSocket) return
                val errMsg = t.localizedMessage ?: "Connection failure"
                _connectionState.value = ConnectionState.Error(errMsg)
                // A failure reports onError and then onDisconnected. connectionState keeps the
                // Error message, which lets a later connect go ahead.
                listener.onError(errMsg)
                listener.onDisconnected()
            }
        })
    }

    private fun handleMessage(msg: SignalMessage) {
        // Types not listed here are ignored. If a needed floorStatus, participants or payload is
        // missing, the callback is skipped, while a missing sender id or name becomes an empty
        // string.
        when (msg.type) {
            "floor_granted" -> {
                msg.floorStatus?.let { status ->
                    listener.onFloorGranted(msg.senderId ?: "", msg.senderName ?: "", status)
                }
            }
            "floor_denied" -> {
                msg.floorStatus?.let { listener.onFloorDenied(it) }
            }
            "floor_released" -> {
                listener.onFloorReleased()
            }
            "floor_timeout" -> {
                listener.onFloorTimeout()
            }
            "peer_joined" -> {
                listener.onPeerJoined(msg.senderId ?: "", msg.senderName ?: "")
            }
            "peer_left" -> {
                listener.onPeerLeft(msg.senderId ?: "", msg.senderName ?: "")
            }
            "participants_list" -> {
                msg.participants?.let { listener.onParticipantsList(it) }
            }
            "floor_status" -> {
                msg.floorStatus?.let { listener.onFloorStatus(it) }
            }
            "offer" -> {
                msg.payload?.let { listener.onOfferReceived(it) }
            }
            "answer" -> {
                msg.payload?.let { listener.onAnswerReceived(it) }
            }
            "candidate" -> {
                msg.payload?.let { listener.onCandidateReceived(it) }
            }
            "error" -> {
                listener.onError(msg.error ?: "Unknown server error")
            }
        }
    }

    fun requestFloor() {
        val msg = SignalMessage(type = "floor_request")
        sendMessage(msg)
    }

    fun releaseFloor() {
        val msg = SignalMessage(type = "floor_released")
        sendMessage(msg)
    }

    fun sendOffer(sdpJson: String) {
        val msg = SignalMessage(type = "offer", payload = sdpJson)
        sendMessage(msg)
    }

    fun sendCandidate(candidateJson: String) {
        val msg = SignalMessage(type = "candidate", payload = candidateJson)
        sendMessage(msg)
    }

    private fun sendMessage(msg: SignalMessage) {
        val jsonStr = json.encodeToString(msg)
        // With no socket held, the message is dropped without notice. The boolean that send
        // returns is not checked.
        webSocket?.send(jsonStr)
    }

    @Synchronized
    fun disconnect() {
        // 1000 is the WebSocket normal-closure code. The field is cleared right after, so this
        // socket's own onClosed fails the identity check and the listener gets no onDisconnected
        // from a disconnect. The state is set here instead.
        webSocket?.close(1000, "Client closed")
        webSocket = null
        _connectionState.value = ConnectionState.Disconnected
    }
}
