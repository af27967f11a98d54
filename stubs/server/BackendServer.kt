// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// Start/stop, the dispatch table, PHP-like sessions and cookies, JSON helpers, the WebSocket.
package backend

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder

class Session(val id: String, val csrfToken: String) {
    @Volatile var userId: Int? = null
}

/** One request: its session, query, cookies; handlers add Set-Cookie lines to [setCookies]. */
class Call(val request: RecordedRequest, val session: Session, val query: Map<String, String>, val cookies: Map<String, String>) {
    val setCookies = mutableListOf<String>()
    val userId: Int? get() = session.userId
    /** The JSON request body; bad JSON throws JSONException, which the dispatcher answers with 400. */
    fun body(): JSONObject = JSONObject(request.body.readUtf8())
}

fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { for ((k, v) in pairs) put(k, v ?: JSONObject.NULL) }

fun json(o: JSONObject, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

fun success(vararg pairs: Pair<String, Any?>) = json(obj("status" to "success", *pairs))
fun fail(message: String, code: Int = 200) = json(obj("status" to "error", "message" to message), code)
fun redirect(location: String): MockResponse = MockResponse().setResponseCode(302).setHeader("Location", location)

private fun decode(s: String) = try { URLDecoder.decode(s, "UTF-8") } catch (e: IllegalArgumentException) { s }
private fun pairs(s: String, sep: String) = s.split(sep).map { it.trim() }.filter { it.isNotEmpty() }

/** One endpoint's handler. */
typealias Route = BackendServer.(Call) -> MockResponse

class BackendServer(seedFile: File = File(System.getProperty("user.dir"), "stubs/server/seed.json")) {
    val store = Store(seedFile)
    private val server = MockWebServer()
    /** The path and query of each request answered, in order. */
    val answered = java.util.concurrent.ConcurrentLinkedQueue<String>()
    /** userId -> open, authenticated sockets. Guarded by the store's lock. */
    private val sockets = HashMap<Int, MutableSet<WebSocket>>()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): BackendServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun stop() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        val target = request.path ?: "/"
        val path = target.substringBefore('?')
        val query = pairs(target.substringAfter('?', ""), "&")
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        // java.net.CookieManager sends Max-Age cookies RFC 2965 style: name="value";$Path="/"
        val cookies = pairs(request.getHeader("Cookie") ?: "", ";")
            .associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim().removeSurrounding("\"") }
        val call = sessionFor(request, query, cookies)
        val response = try {
            route(path, call)
        } catch (e: JSONException) {
            fail("bad_json", 400)
        } catch (e: Exception) {
            e.printStackTrace()
            fail("server_error", 500)
        }
        // A HEAD answer carries headers alone; a client reads no body after it.
        if (request.method == "HEAD") response.setBody("")
        call.setCookies.forEach { response.addHeader("Set-Cookie", it) }
        answered += target
        return response
    }

    /** Each area's own file holds its table of handlers (extension functions on BackendServer). */
    private val areaRoutes: Map<String, Route> = homeRoutes + testRoutes + notifRoutes + traineeRoutes +
        profileRoutes + specialistRoutes + scheduleRoutes + chatRoutes + callRoutes

    /** The dispatch table. Route files add their handlers (extension functions on BackendServer) here. */
    private fun route(path: String, c: Call): MockResponse = when (path) {
        "/api/mobile_csrf.php" -> csrf(c)
        "/api/get_current_user_data.php" -> currentUser(c)
        "/app/Api/ws_identity_ticket.php" -> wsTicket(c)
        "/ws/", "/ws" -> MockResponse().withWebSocketUpgrade(SocketListener())
        "/api/mobile_logs.php" -> mobileLogs(c)
        "/logout.php" -> logout(c)
        "/api/auth/login.php" -> login(c)
        "/api/auth/register.php" -> register(c)
        "/api/auth/verify_registration.php" -> verifyRegistration(c)
        "/api/auth/request_reset_otp.php" -> requestResetOtp(c)
        "/api/auth/verify_reset_otp.php" -> verifyResetOtp(c)
        "/api/auth/reset_password.php" -> resetPassword(c)
        "/api/auth/exchange_ott.php" -> exchangeOtt(c)
        "/auth/social.php" -> socialPage(c)
        else -> areaRoutes[path]?.invoke(this, c) ?: fail("not_found", 404)
    }

    /** Finds or makes the PHPSESSID session; restores its user from ellanex_remember when it has none. */
    private fun sessionFor(request: RecordedRequest, query: Map<String, String>, cookies: Map<String, String>): Call =
        store.tx {
            var session = cookies["PHPSESSID"]?.let { store.sessions[it] }
            var newCookie: String? = null
            if (session == null) {
                session = Session(Store.randomToken(), Store.randomToken(32))
                store.sessions[session.id] = session
                newCookie = "PHPSESSID=${session.id}; Path=/; HttpOnly"
            }
            if (session.userId == null) session.userId = cookies["ellanex_remember"]?.let { store.rememberTokens[it] }
            Call(request, session, query, cookies).also { c -> newCookie?.let { c.setCookies += it } }
        }

    /** Puts the user in the session and hands out a fresh ellanex_remember cookie. */
    fun signIn(c: Call, userId: Int) {
        val token = Store.randomToken(32)
        store.tx {
            c.session.userId = userId
            store.rememberTokens[token] = userId
        }
        c.setCookies += "ellanex_remember=$token; Path=/; Max-Age=2592000; HttpOnly"
    }

    private fun csrf(c: Call): MockResponse =
        if (c.userId == null) json(obj("status" to "session_expired", "code" to 401))
        else success("csrf_token" to c.session.csrfToken)

    private fun currentUser(c: Call): MockResponse {
        val u = store.user(c.userId) ?: return json(obj("user_id" to 0, "is_guest" to true))
        return store.tx {
            json(obj("user_id" to u.id, "is_guest" to false, "user_role" to u.role, "user_handle" to u.handle,
                "user_name" to u.name, "user_avatar" to u.avatar, "plan" to u.plan))
        }
    }

    private fun wsTicket(c: Call): MockResponse {
        val userId = c.userId ?: return fail("not_logged_in")
        val ticket = Store.randomToken(24)
        store.tx { store.wsTickets[ticket] = Token(userId, System.currentTimeMillis() + 60_000) }
        return json(obj("status" to "ok", "ticket" to ticket, "user_id" to userId))
    }

    private fun mobileLogs(c: Call): MockResponse {
        val entries = c.body().getJSONArray("entries")
        for (i in 0 until entries.length()) store.logs += entries.getJSONObject(i)
        return json(obj("status" to "ok"))
    }

    /** Sends [frame] on every open, authenticated socket of [userId]. */
    fun pushTo(userId: Int, frame: JSONObject) {
        val text = frame.toString()
        store.tx { sockets[userId]?.toList() ?: emptyList() }.forEach { it.send(text) }
    }

    /** Every frame from an authenticated socket lands here; each area takes the types it knows. */
    fun onFrame(userId: Int, frame: JSONObject) {
        chatFrame(userId, frame)
        callFrame(userId, frame)
    }

    /** One per WebSocket connection: waits for the auth frame, then hands frames to onFrame. */
    private inner class SocketListener : WebSocketListener() {
        @Volatile private var userId: Int? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = try { JSONObject(text) } catch (e: JSONException) { return }
            userId?.let { onFrame(it, frame); return }
            if (frame.optString("type") != "auth") return
            val data = frame.optJSONObject("data") ?: JSONObject()
            val id = data.optInt("userId", -1)
            val ok = store.tx {
                val t = store.wsTickets[data.optString("ticket")]
                (t != null && t.usable() && t.userId == id).also { valid ->
                    if (valid) {
                        t!!.used = true
                        sockets.getOrPut(id) { mutableSetOf() } += webSocket
                    }
                }
            }
            if (ok) {
                userId = id
                webSocket.send(obj("type" to "auth_ok", "userId" to id).toString())
            } else {
                webSocket.send(obj("type" to "auth_error").toString())
                webSocket.close(4001, "auth_error")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            forget(webSocket)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

        private fun forget(webSocket: WebSocket) {
            val id = userId ?: return
            store.tx {
                sockets[id]?.let { set -> set -= webSocket; if (set.isEmpty()) sockets -= id }
            }
        }
    }
}

/** Starts the stand-in on args[0] (default 8000), prints its url and keeps running. */
fun main(args: Array<String>) {
    val server = BackendServer().start(args.getOrNull(0)?.toIntOrNull() ?: 8000)
    println(server.url)
    Thread.currentThread().join()
}
