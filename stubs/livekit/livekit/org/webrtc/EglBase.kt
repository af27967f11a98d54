/* Stand-in for LiveKit's WebRTC EGL context, native code that can't load on this JVM. */
package livekit.org.webrtc

interface EglBase {
    fun release()
}
