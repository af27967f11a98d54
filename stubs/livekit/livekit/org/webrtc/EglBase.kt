/* Stand-in for LiveKit's WebRTC EGL context, native code that can't load on this JVM. */
package livekit.org.webrtc

interface EglBase {
    fun release()

    companion object {
        // No native context here, so there is nothing to free.
        fun create(): EglBase = object : EglBase {
            override fun release() {}
        }
    }
}
