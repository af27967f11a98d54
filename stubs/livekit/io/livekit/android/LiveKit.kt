/* Stand-in for LiveKit's entry point: makes a Room (see room/Room.kt). */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
