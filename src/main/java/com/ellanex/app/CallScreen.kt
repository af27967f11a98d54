/*
 * Runs a session's voice or video call through LiveKit. On entry it asks the backend whether the
 * session can be joined. If so, it fetches a room URL and token, creates and connects a room,
 * turns the microphone on, and sets the device's audio mode. A ringback plays from first
 * composition until the connection succeeds or any step fails. Three DisposableEffects release the
 * EGL context, the ringer and the room when the screen leaves. The status line reads the error,
 * the connection flag and the room's own microphone state, in that order of precedence.
 */
package com.ellanex.app

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import kotlinx.coroutines.launch
import livekit.org.webrtc.EglBase

/**
 * A session's call: joins the room when the session is joinable, with the token the backend
 * gives; mute, end, and (for the specialist) the session copilot.
 */
@Composable
fun CallScreen(
    sessionId: Int,
    title: String,
    onEnd: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept in state so the dispose handler and the mute control can reach the room created inside
    // the effect.
    val roomState = remember { mutableStateOf<Room?>(null) }
    // Flipped only after toggleMicrophone returns; it picks the mute icon and label.
    val muted = remember { mutableStateOf(false) }
    val connected = remember { mutableStateOf(false) }
    // When non-null, it replaces the status text and turns it red; the screen stays until the user
    // ends the call.
    val error = remember { mutableStateOf<String?>(null) }
    // Set from the token info once connected; the copilot button and sheet need it.
    val roomName = remember { mutableStateOf("") }
    val showCopilot = remember { mutableStateOf(false) }

    // Video renderers share one EGL context, released when the screen goes.
    val egl = remember { EglBase.create() }
    // EglReleaser supplies the dispose action for the context created above.
    DisposableEffect(egl) { EglReleaser(egl) }
    // A ringback plays until the room connects. Leaving stops it and gives back the audio mode
    // and speaker taken below.
    val ringer = remember { startRingback(context) }
    // RingerDisposer supplies the dispose action for the ringer and the audio settings.
    DisposableEffect(ringer) { RingerDisposer(context, ringer) }
    DisposableEffect(Unit) {
        // If a room was created, it is disconnected and then released. Nothing is done when
        // leaving before the token arrived.
        onDispose { roomState.value?.let { it.disconnect(); it.release() } }
    }

    // Keyed on sessionId and cancelled when the screen leaves, which also stops a connect still in
    // progress.
    LaunchedEffect(sessionId) {
        val state = HomeApi.sessionState(sessionId)
        // A refused session stops the ring and shows the server's message, or a default one when
        // that is empty.
        if (!state.canJoin) {
            stopRing(ringer)
            error.value = state.message.ifEmpty { "لا يمكن الانضمام إلى هذه الجلسة الآن" }
            return@LaunchedEffect
        }
        // An expired session is taken to sign in by the navigation host.
        val (info, err) = try { HomeApi.livekitToken(sessionId) } catch (e: HomeApi.AuthRequired) { return@LaunchedEffect }
        // An empty err means the token request succeeded; otherwise its text is shown as the
        // error.
        if (err.isNotEmpty()) {
            stopRing(ringer)
            error.value = err
            return@LaunchedEffect
        }
        // Held before connecting, so leaving mid-connect still releases it.
        val room = LiveKit.create(context.applicationContext)
        roomState.value = room
        try {
            // The room connects first and the microphone is enabled second. A failure in either
            // stops the ring and shows one general error. The room stays in state and is released
            // on dispose.
            room.connect(info.url, info.token)
            room.localParticipant.setMicrophoneEnabled(true)
        } catch (e: Exception) {
            stopRing(ringer)
            error.value = "تعذر الاتصال بالمكالمة"
            return@LaunchedEffect
        }
        try {
            // Communication mode is set, with the speaker on only for a "video" session and off
            // otherwise. A failure here is ignored and the call goes on.
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            am?.mode = AudioManager.MODE_IN_COMMUNICATION
            am?.isSpeakerphoneOn = info.kind == "video"
        } catch (_: Exception) {}
        // The ring stops only once the room is connected, just before the screen is marked
        // connected.
        stopRing(ringer)
        roomName.value = info.room
        connected.value = true
    }

    Box(Modifier.fillMaxSize().background(ellanexBg).padding(24.dp)) {
        Column(Modifier.fillMaxWidth().align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = ellanexTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The microphone line reads the room itself, so it shows what the room really has.
            val micOn = roomState.value?.localParticipant?.isMicrophoneEnabled == true
            // Precedence is error, then connecting, then the microphone: a muted, connected call
            // shows the "microphone off" text.
            val status = error.value ?: when {
                !connected.value -> "جاري الاتصال…"
                micOn -> "متصل"
                else -> "متصل · الميكروفون مغلق"
            }
            Text(status, color = if (error.value != null) EllanexError else ellanexAccent, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        Row(
            Modifier.fillMaxWidth().align(Alignment.BottomCenter),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (connected.value) {
                // The label names the action a tap will take, so it reads "unmute" while muted.
                CallControl(if (muted.value) Icons.Filled.MicOff else Icons.Filled.Mic, if (muted.value) "إلغاء الكتم" else "كتم", Color(0xFF374151)) {
                    scope.launch {
                        toggleMicrophone(roomState, muted)
                        muted.value = !muted.value
                    }
                }
                // The copilot guides the specialist, so only they get it.
                if (HomeApi.isSpecialistOrTrainee() && roomName.value.isNotBlank()) {
                    // Appears only after connection has set roomName to a non-blank value.
                    CallControl(Icons.Filled.AutoAwesome, "المساعد", Color(0xFF1E3A5F)) { showCopilot.value = true }
                }
            }
            // Always shown, even while connecting or after an error, so the user can leave at any
            // time.
            CallControl(Icons.Filled.CallEnd, "إنهاء", Color(0xFFEF4444), onEnd)
        }
    }

    // The sheet is tied to the current room name and closes through its callback.
    if (showCopilot.value) CallCopilotSheet(roomName.value) { showCopilot.value = false }
}

/**
 * The whole column is the tap target. The icon has no content description, so the label text
 * carries the meaning.
 */
@Composable
private fun CallControl(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(60.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = Color.White)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

// The default ringtone, looping; null when it can't be prepared (the call then rings silently).
private fun startRingback(context: Context): MediaPlayer? = try {
    // MediaPlayer.create returns null when it cannot prepare the ringtone; the player is started
    // at once and loops.
    MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
        isLooping = true
        start()
    }
} catch (e: Exception) {
    // Any exception from creating the player also gives null, which the stop and dispose paths
    // accept.
    null
}

// Stops and frees the ringer. It may already be stopped and released, so errors are ignored.
fun stopRing(ringer: MediaPlayer?) {
    // Stop and release each have their own try, so a failed stop still lets release run; a null
    // ringer does nothing.
    try { ringer?.stop() } catch (_: Exception) {}
    try { ringer?.release() } catch (_: Exception) {}
}
