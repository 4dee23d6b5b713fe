// Stands in for the org.webrtc native media engine (io.getstream:stream-webrtc-android), whose
// native code cannot load on a desktop JVM: the plain value and track types the app touches, with
// the same JVM signatures; tracks keep a real enabled flag, dispose does nothing.
package org.webrtc

class MediaConstraints {
    @JvmField
    val mandatory: MutableList<KeyValuePair> = ArrayList()

    class KeyValuePair(val key: String, val value: String)
}

open class MediaSource internal constructor() {
    fun dispose() {}
}

class AudioSource internal constructor() : MediaSource()

open class MediaStreamTrack internal constructor() {
    private var trackEnabled = true

    fun enabled(): Boolean = trackEnabled

    fun setEnabled(enable: Boolean): Boolean {
        trackEnabled = enable
        return true
    }

    fun dispose() {}
}

class AudioTrack internal constructor() : MediaStreamTrack()

class MediaStream

class DataChannel

class RtpSender

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class RTCStats(val type: String, val members: Map<String, Any>)

class RTCStatsReport(val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
