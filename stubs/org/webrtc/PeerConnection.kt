// Stands in for the org.webrtc native media engine (io.getstream:stream-webrtc-android), whose
// native code cannot load on a desktop JVM. Instead of negotiating anything, this peer connection
// writes a small SDP from its tracks, answers every set with onSetSuccess, reports one local host
// candidate on 127.0.0.1 and, once a remote answer is set, one succeeded candidate pair whose round
// trip is the measured time from setting the local offer to setting the answer that came back.
package org.webrtc

class PeerConnection internal constructor(private val observer: Observer) {

    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    class IceServer private constructor()

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        @JvmField
        var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    /** The abstract methods of the real observer; its default methods are never called here. */
    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
    }

    private val tracks = mutableListOf<MediaStreamTrack>()

    val remoteCandidates = mutableListOf<IceCandidate>()

    var localDescription: SessionDescription? = null
        private set

    var remoteDescription: SessionDescription? = null
        private set

    private var closed = false

    private var offerSetAtNanos = 0L

    private var roundTripSeconds = 0.0

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        tracks += track
        return RtpSender()
    }

    /** One m=audio section per added track, numbered by its mid. */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        val sdp = buildString {
            append("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            tracks.indices.forEach { mid ->
                append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                append("a=mid:$mid\r\n")
                append("a=setup:actpass\r\n")
                append("a=rtpmap:111 opus/48000/2\r\n")
            }
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        localDescription = sdp
        offerSetAtNanos = System.nanoTime()
        observer.onSetSuccess()
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"))
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        remoteDescription = sdp
        roundTripSeconds = (System.nanoTime() - offerSetAtNanos) / 1e9
        observer.onSetSuccess()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        remoteCandidates += candidate
        return true
    }

    /** Delivered at once; the measured offer-to-answer round trip once an answer is set, no pair before. */
    fun getStats(callback: RTCStatsCollectorCallback) {
        val connected = !closed && remoteDescription?.type == SessionDescription.Type.ANSWER
        val stats = if (connected) {
            val members = mapOf<String, Any>("state" to "succeeded", "nominated" to true, "currentRoundTripTime" to roundTripSeconds)
            mapOf("CP0" to RTCStats("candidate-pair", members))
        } else {
            emptyMap()
        }
        callback.onStatsDelivered(RTCStatsReport(stats))
    }

    fun close() {
        closed = true
    }

    fun dispose() {
        closed = true
    }
}
