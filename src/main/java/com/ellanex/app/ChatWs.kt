package com.ellanex.app

import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Persistent WebSocket for chat:
 *  - fetches a ticket, then connects to the chat socket
 *  - first frame: {type:"auth", data:{userId, ticket}}
 *  - every incoming frame is pushed to all message listeners
 *  - keepalive pings every 25s + exponential-backoff reconnect
 *
 * Also emits simple connection-state events and the authenticated user id.
 */
object ChatWs {
    // True while the socket is open; the setter notifies state listeners on every change.
    var connected = false
        private set(value) {
            if (field == value) return
            field = value
            // Notifies a copy, so a listener may unsubscribe during its callback.
            synchronized(stateListeners) { stateListeners.toList().forEach { it(value) } }
        }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var wantOpen = false
    private var job: Job? = null
    @Volatile var currentUserId = 0
        private set

    internal var ws: WebSocket? = null
        private set

    // A call_incoming frame announces a call; a call_cancel frame (the caller hung up) clears it.
    private val calls = MutableSharedFlow<IncomingCallInfo?>(extraBufferCapacity = 8)
    val incomingCalls: Flow<IncomingCallInfo?> = calls

    private val messageListeners = mutableListOf<(JSONObject) -> Unit>()
    private val stateListeners = mutableListOf<(Boolean) -> Unit>()
    private val userListeners = mutableListOf<(Int) -> Unit>()

    fun addMessageListener(l: (JSONObject) -> Unit): () -> Unit {
        synchronized(messageListeners) { messageListeners.add(l) }
        return { synchronized(messageListeners) { messageListeners.remove(l) } }
    }

    // Register for connection-state changes. Fires immediately with the current
    // state, then on every change. Returns an unsubscribe fn.
    fun addStateListener(l: (Boolean) -> Unit): () -> Unit {
        synchronized(stateListeners) { stateListeners.add(l) }
        // Called outside the lock, on the caller's thread.
        l(connected)
        return { synchronized(stateListeners) { stateListeners.remove(l) } }
    }

    // Register for the authenticated user-id once it's known (set when a
    // ticket is fetched on connect). Fires immediately if already known.
    fun addUserListener(l: (Int) -> Unit): () -> Unit {
        synchronized(userListeners) { userListeners.add(l) }
        if (currentUserId > 0) l(currentUserId)
        return { synchronized(userListeners) { userListeners.remove(l) } }
    }

    private val client by lazy {
        OkHttpClient.Builder()
            .pingInterval(25, TimeUnit.SECONDS)   // OkHttp sends protocol-level WS pings
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS) // 0 = no read timeout
            .build()
    }

    private var backoffMs = 2000L

    // Reconnect when a default network becomes available. reconnectNow() is a
    // no-op when not applicable, so this is safe to fire frequently.
    init {
        // If the connectivity service can't be reached, network changes don't trigger reconnects.
        try {
            val cm = AppContextHolder.get().getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            cm.registerDefaultNetworkCallback(object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) { reconnectNow() }
            })
        } catch (_: Exception) {}
    }

    fun open() {
        // Repeated calls while wanted are ignored and do not reset the backoff.
        if (wantOpen) return
        wantOpen = true
        backoffMs = 2000L
        connect()
    }

    fun close() {
        wantOpen = false
        // Cancels a pending retry so it cannot reopen the socket after close.
        job?.cancel(); job = null
        try { ws?.close(1000, "bye") } catch (_: Exception) {}
        ws = null
        connected = false
    }

    // Drops the current socket and connects again right away, if a connection
    // is wanted but not currently up.
    fun reconnectNow() {
        if (!wantOpen || connected) return
        job?.cancel(); job = null
        // cancel() drops the socket at once, with no close handshake.
        try { ws?.cancel() } catch (_: Exception) {}
        ws = null
        connect()
    }

    // Sends a typing indicator for the given conversation over the socket.
    fun sendTyping(convId: Int, typing: Boolean) {
        try {
            val s = org.json.JSONObject()
                .put("type", "update").put("channel", "chat")
                .put("data", org.json.JSONObject().put("type", "typing").put("convId", convId).put("typing", typing))
                .toString()
            // With no socket the frame is silently dropped.
            ws?.send(s)
        } catch (_: Exception) {}
    }

    // Declines an inbound call.
    fun sendRejectCall(toUserId: Int, sessionId: Int) {
        try {
            val s = org.json.JSONObject().put("type", "call_reject").put("to", toUserId)
                .put("reason", "declined").put("sessionId", sessionId).toString()
            ws?.send(s)
        } catch (_: Exception) {}
    }

    private fun connect() {
        // Cancels any pending attempt or retry so only one connect job runs at a time.
        job?.cancel()
        job = scope.launch {
            try {
                val ticketInfo = HomeApi.wsTicket()
                // A null ticket response still connects, sending uid 0 in the auth frame.
                val ticket = ticketInfo?.optString("ticket") ?: ""
                val uid = ticketInfo?.optInt("user_id", 0) ?: 0
                // User listeners fire only for a positive id; otherwise currentUserId keeps its
                // earlier value.
                if (uid > 0) {
                    currentUserId = uid
                    synchronized(userListeners) { userListeners.toList().forEach { it(uid) } }
                }

                // The socket lives on the API's host: https://host gives wss://host/ws/.
                val req = Request.Builder().url(HomeApi.BASE.replaceFirst("http", "ws") + "/ws/").build()
                ws = client.newWebSocket(req, object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // A successful open resets the backoff, so the next failure starts again
                        // at 2s.
                        backoffMs = 2000L
                        connected = true
                        // Auth is always the first frame sent, using the uid and ticket fetched
                        // for this attempt.
                        webSocket.send(JSONObject().put("type", "auth")
                            .put("data", JSONObject().put("userId", uid).put("ticket", ticket)).toString())
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        try {
                            val msg = JSONObject(text)
                            val call = msg.optJSONObject("data") ?: JSONObject()
                            when (msg.optString("type")) {
                                "call_incoming" -> calls.tryEmit(IncomingCallInfo(call.optInt("callerId"), call.optString("callerName"),
                                    call.optString("callerAvatar"), call.optInt("sessionId"), call.optBoolean("isVideo")))
                                "call_cancel" -> calls.tryEmit(null)
                            }
                            // Snapshot the listeners under the lock, then notify each outside it.
                            // Per-listener runCatching — one bad subscriber must not stop the rest.
                            val m = synchronized(messageListeners) { messageListeners.toList() }
                            m.forEach { runCatching { it(msg) } }
                        } catch (_: Exception) {}
                    }
                    // Only onFailure schedules a retry; after a close, reconnection waits for
                    // reconnectNow(). A socket already replaced (closed, then opened again) is
                    // ignored, so its late close can't mark the new one down.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { if (webSocket === ws) connected = false }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (webSocket === ws) { connected = false; scheduleReconnect() } }
                })
            } catch (e: CancellationException) {
                // A cancelled attempt was replaced or closed on purpose, so it schedules no retry.
                throw e
            } catch (_: Exception) { connected = false; scheduleReconnect() }
        }
    }

    private fun scheduleReconnect() {
        if (!wantOpen) return
        job?.cancel()
        // The current delay is read before doubling, so the first retry after open() waits 2s.
        val wait = backoffMs
        // Doubles the delay for the next retry, capped at 30s: 2s, 4s, 8s, 16s, then 30s from
        // there on.
        backoffMs = min(backoffMs * 2, 30000L)
        // wantOpen is checked again after the delay, so a close() during the wait stops the retry.
        job = scope.launch { delay(wait); if (wantOpen) connect() }
    }
}
