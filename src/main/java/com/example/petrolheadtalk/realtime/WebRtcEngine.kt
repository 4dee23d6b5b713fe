package com.example.petrolheadtalk.realtime

import android.content.Context
import android.util.Log
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.math.roundToLong

/**
 * Audio-only WebRTC peer towards the server: one factory, one local microphone track and at most
 * one peer connection. The track starts disabled and is only enabled while we hold the floor.
 *
 * WebRTC reports ICE candidates, SDP results and stats on its own threads, so onCandidate and
 * the callbacks handed in here are not called on the main thread.
 */
class WebRtcEngine(context: Context, private val onCandidate: (String) -> Unit) {

    // Defaults are encoded too, so a candidate always carries sdpMid and sdpMLineIndex.
    private val jsonFormat = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val factory: PeerConnectionFactory
    private val audioSource: AudioSource
    private val audioTrack: AudioTrack

    @Volatile
    private var peerConnection: PeerConnection? = null

    @Volatile
    private var released = false

    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()

        val audioConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        }
        audioSource = factory.createAudioSource(audioConstraints)
        audioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource)
        // Muted until the floor is granted.
        audioTrack.setEnabled(false)
    }

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            val payload = CandidatePayload(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)
            onCandidate(jsonFormat.encodeToString(payload))
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            Log.d(TAG, "ICE connection state: $state")
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    /**
     * Creates the peer connection with the local audio track and starts the handshake. The offer
     * is handed to onOffer as SdpPayload JSON only after it has been set as local description.
     * A peer connection from an earlier call is closed first.
     */
    fun createPeerConnection(onOffer: (String) -> Unit) {
        if (released) return
        closePeerConnection()

        val config = PeerConnection.RTCConfiguration(emptyList())
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN

        val pc = factory.createPeerConnection(config, observer)
        if (pc == null) {
            Log.e(TAG, "PeerConnection could not be created")
            return
        }
        pc.addTrack(audioTrack, listOf(STREAM_ID))
        peerConnection = pc

        val offerConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        }
        pc.createOffer(object : LoggingSdpObserver("createOffer") {
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc.setLocalDescription(object : LoggingSdpObserver("setLocalDescription") {
                    override fun onSetSuccess() {
                        onOffer(jsonFormat.encodeToString(SdpPayload("offer", sdp.description)))
                    }
                }, sdp)
            }
        }, offerConstraints)
    }

    /** Sets the server's answer (SdpPayload JSON) as remote description. */
    fun handleRemoteAnswer(json: String) {
        val payload = try {
            jsonFormat.decodeFromString<SdpPayload>(json)
        } catch (e: Exception) {
            Log.w(TAG, "Ignoring undecodable answer: $json", e)
            return
        }
        val pc = peerConnection ?: run {
            Log.w(TAG, "Answer received without a peer connection, ignored")
            return
        }
        pc.setRemoteDescription(
            LoggingSdpObserver("setRemoteDescription"),
            SessionDescription(SessionDescription.Type.ANSWER, payload.sdp)
        )
    }

    /** Adds a remote ICE candidate (CandidatePayload JSON) to the peer connection. */
    fun handleRemoteCandidate(json: String) {
        val payload = try {
            jsonFormat.decodeFromString<CandidatePayload>(json)
        } catch (e: Exception) {
            Log.w(TAG, "Ignoring undecodable candidate: $json", e)
            return
        }
        val pc = peerConnection ?: run {
            Log.w(TAG, "Candidate received without a peer connection, ignored")
            return
        }
        if (!pc.addIceCandidate(IceCandidate(payload.sdpMid, payload.sdpMLineIndex, payload.candidate))) {
            Log.w(TAG, "Remote candidate was not accepted: ${payload.candidate}")
        }
    }

    fun setMicrophoneEnabled(enabled: Boolean) {
        if (released) return
        audioTrack.setEnabled(enabled)
    }

    /**
     * Reports the current round-trip time of the active (nominated, succeeded) candidate pair in
     * milliseconds, or null when there is no peer connection or no such pair yet.
     */
    fun getRoundTripTime(callback: (Long?) -> Unit) {
        val pc = peerConnection ?: return callback(null)
        pc.getStats(RTCStatsCollectorCallback { report ->
            val seconds = report.statsMap.values
                .filter { it.type == "candidate-pair" }
                .filter { it.members["nominated"] == true && it.members["state"] == "succeeded" }
                .firstNotNullOfOrNull { (it.members["currentRoundTripTime"] as? Number)?.toDouble() }
            callback(seconds?.let { (it * 1000).roundToLong() })
        })
    }

    /** Closes the peer connection and disposes track, source and factory. Later calls do nothing. */
    fun release() {
        if (released) return
        released = true
        closePeerConnection()
        audioTrack.dispose()
        audioSource.dispose()
        factory.dispose()
    }

    private fun closePeerConnection() {
        val pc = peerConnection ?: return
        peerConnection = null
        pc.close()
        pc.dispose()
    }

    /** Only logs failures; subclasses override what they need. */
    private open class LoggingSdpObserver(private val operation: String) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {
            Log.e(TAG, "$operation failed: $error")
        }
        override fun onSetFailure(error: String?) {
            Log.e(TAG, "$operation failed: $error")
        }
    }

    private companion object {
        const val TAG = "WebRtcEngine"
        const val AUDIO_TRACK_ID = "ptt_audio"
        const val STREAM_ID = "ptt_stream"
    }
}
