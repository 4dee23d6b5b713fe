// Stands in for the org.webrtc native media engine (io.getstream:stream-webrtc-android), whose
// native code cannot load on a desktop JVM. Compiled only into the test/start class path, where the
// real AAR is dropped: same package, names and JVM signatures as the members WebRtcEngine calls,
// without any media.
package org.webrtc

import android.content.Context

class PeerConnectionFactory internal constructor() {

    class InitializationOptions internal constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context?): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack()

    fun createPeerConnection(
        config: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer
    ): PeerConnection? = PeerConnection(observer)

    fun dispose() {}

    companion object {
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
