/* Stand-in for LiveKit's local participant: keeps whether the microphone is on. */
package io.livekit.android.room.participant

class LocalParticipant {
    var isMicrophoneEnabled = false
        private set

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        isMicrophoneEnabled = enabled
        return true
    }

    // Leaving the room turns the microphone off.
    internal fun setMicrophoneOff() { isMicrophoneEnabled = false }
}
