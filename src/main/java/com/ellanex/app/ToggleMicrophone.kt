package com.ellanex.app

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

/** Enables the microphone when the call is muted, disables it otherwise. */
suspend fun toggleMicrophone(roomState: MutableState<Room?>, muted: MutableState<Boolean>) {
    // Does nothing without a room; this never changes muted itself.
    roomState.value?.localParticipant?.setMicrophoneEnabled(muted.value)
}
