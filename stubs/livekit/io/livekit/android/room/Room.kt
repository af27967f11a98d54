/*
 * Stand-in for LiveKit's Android SDK (its audioswitch dependency is served nowhere and its WebRTC
 * core is native Android code). It holds the room's state only; no media flows.
 */
package io.livekit.android.room

import io.livekit.android.room.participant.LocalParticipant

class Room {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    val localParticipant = LocalParticipant()
    var state = State.DISCONNECTED
        private set
    // The server URL and access token the room was connected with.
    var url: String? = null
        private set
    var token: String? = null
        private set

    // As the SDK does, a room can't connect without a server URL and a token.
    suspend fun connect(url: String, token: String) {
        require(url.isNotBlank() && token.isNotBlank()) { "url and token are required" }
        this.url = url
        this.token = token
        state = State.CONNECTED
    }

    fun disconnect() {
        localParticipant.setMicrophoneOff()
        state = State.DISCONNECTED
    }

    fun release() = disconnect()
}
