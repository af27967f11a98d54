/*
 * Stand-in for LiveKit's Android SDK (its audioswitch dependency is served nowhere and its WebRTC
 * core is native Android code). It holds the room's state only; no media flows.
 */
package io.livekit.android.room

import io.livekit.android.room.participant.LocalParticipant

class Room {
    val localParticipant = LocalParticipant()
}
