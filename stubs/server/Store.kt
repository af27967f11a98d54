// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// The in-memory store, seeded from seed.json. Every access goes through one lock (tx).
package backend

import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** The time now as the backend stamps it: yyyy-MM-dd HH:mm:ss, seconds always given. */
internal fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

class User(
    val id: Int, var name: String, var email: String, var whatsapp: String, var passwordHash: String,
    var role: String, var handle: String, var avatar: String, var plan: String, var verified: Boolean,
    var address: String = "", var dateOfBirth: String = "", var gender: String = "",
    /** Every other field the seed gives (bio, specialization, price, rating, ...); route files read and write it. */
    val extra: JSONObject = JSONObject(),
) {
    /** Email (case-insensitive) or WhatsApp number (exact), both trimmed. */
    fun hasContact(contact: String): Boolean {
        val c = contact.trim()
        return c.isNotEmpty() && (email.trim().equals(c, ignoreCase = true) || whatsapp.trim() == c)
    }
}

class Otp(val contact: String, val purpose: String, val code: String, val expiresAt: Long, var used: Boolean = false)

/** A random single-use token bound to a user: WebSocket tickets and sign-in one-time tokens. */
class Token(val userId: Int, val expiresAt: Long, var used: Boolean = false) {
    fun usable() = !used && System.currentTimeMillis() < expiresAt
}

class Store(seedFile: File) {
    private val lock = Any()
    val users = mutableListOf<User>()
    val sessions = HashMap<String, Session>()
    val rememberTokens = HashMap<String, Int>()
    val otps = mutableListOf<Otp>()
    val wsTickets = HashMap<String, Token>()
    val oneTimeTokens = HashMap<String, Token>()
    val logs: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    /** Every other seeded array by name (posts, bookings, conversations, ...), as JSON rows with an "id". */
    val tables = HashMap<String, MutableList<JSONObject>>()
    private var nextUserId = 1

    /** seed.json, then each seed-*.json beside it: a user whose id is already known gets its fields merged in. */
    init {
        val files = listOf(seedFile) + (seedFile.parentFile?.listFiles { f -> f.name.matches(Regex("seed-.+\\.json")) }
            ?.sortedBy { it.name } ?: emptyList())
        for (file in files) {
            val seed = JSONObject(file.readText())
            for (key in seed.keys()) {
                val arr = seed.optJSONArray(key) ?: continue
                for (i in 0 until arr.length()) {
                    val row = arr.getJSONObject(i)
                    if (key == "users") addSeedUser(row) else table(key) += row
                }
            }
        }
        nextUserId = (users.maxOfOrNull { it.id } ?: 0) + 1
    }

    private fun addSeedUser(u: JSONObject) {
        val known = users.firstOrNull { it.id == u.getInt("id") }
        if (known != null) {
            for (k in u.keys()) known.extra.put(k, u.get(k))
            return
        }
        users += User(
            u.getInt("id"), u.optString("name"), u.optString("email"), u.optString("whatsapp"),
            u.optString("password_hash"), u.optString("role", "client"), u.optString("handle"),
            u.optString("avatar"), u.optString("plan"), u.optBoolean("verified"),
            u.optString("address"), u.optString("date_of_birth"), u.optString("gender"), u,
        )
    }

    fun <T> tx(block: () -> T): T = synchronized(lock, block)

    /** A named table; made empty on first use. Call inside tx when others may write it. */
    fun table(name: String): MutableList<JSONObject> = tables.getOrPut(name) { mutableListOf() }

    /** Adds [row] to the table under the next free id and returns it. */
    fun insert(name: String, row: JSONObject): JSONObject = tx {
        val t = table(name)
        row.put("id", (t.maxOfOrNull { it.optInt("id") } ?: 0) + 1)
        t += row
        row
    }

    /** Stores a notification for [userId] (any area may call it: a new message, a booking, ...). */
    fun notify(userId: Int, type: String, title: String, message: String, link: String = ""): JSONObject =
        insert("notifications", JSONObject().put("user_id", userId).put("type", type).put("title", title)
            .put("message", message).put("link", link).put("is_read", 0).put("is_archived", 0)
            .put("created_at", now()))

    fun user(id: Int?): User? = tx { users.firstOrNull { it.id == id } }

    fun userByEmail(email: String): User? =
        tx { users.filter { it.email.trim().equals(email.trim(), ignoreCase = true) }.maxByOrNull { it.verified } }

    /** By email or WhatsApp number; a verified user wins over an unverified one. */
    fun userByContact(contact: String): User? = tx { users.filter { it.hasContact(contact) }.maxByOrNull { it.verified } }

    fun addUser(name: String, email: String, whatsapp: String, password: String, verified: Boolean): User = tx {
        User(nextUserId++, name, email, whatsapp, hashPassword(password), "client", uniqueHandle(name), "", "free", verified)
            .also { users += it }
    }

    private fun uniqueHandle(name: String): String {
        val base = name.lowercase().filter { it in 'a'..'z' || it in '0'..'9' }.ifEmpty { "user" }
        var handle = base
        var n = 2
        while (users.any { it.handle == handle }) handle = base + n++
        return handle
    }

    /** Makes a 6-digit code valid for 10 minutes and "sends" it by printing it. */
    fun newOtp(contact: String, purpose: String): String = tx {
        val code = "%06d".format(random.nextInt(1_000_000))
        otps += Otp(contact.trim(), purpose, code, System.currentTimeMillis() + 10 * 60_000)
        println("OTP ${contact.trim()} $code")
        code
    }

    /** The matching, unused, unexpired code, or null. The caller marks it used. */
    fun findOtp(contact: String, purpose: String, code: String): Otp? = tx {
        otps.lastOrNull {
            it.purpose == purpose && it.contact.equals(contact.trim(), ignoreCase = true) && it.code == code.trim() &&
                !it.used && System.currentTimeMillis() < it.expiresAt
        }
    }

    fun lastOtp(contact: String, purpose: String): String? =
        tx { otps.lastOrNull { it.purpose == purpose && it.contact.equals(contact.trim(), ignoreCase = true) }?.code }

    companion object {
        val random = SecureRandom()

        fun randomToken(bytes: Int = 16): String =
            ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

        private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded

        fun hashPassword(password: String): String {
            val salt = ByteArray(16).also { random.nextBytes(it) }
            val b64 = Base64.getEncoder()
            return "pbkdf2$10000$" + b64.encodeToString(salt) + "$" + b64.encodeToString(pbkdf2(password, salt, 10_000))
        }

        fun checkPassword(password: String, stored: String): Boolean {
            val parts = stored.split('$')
            if (parts.size != 4 || parts[0] != "pbkdf2") return false
            val b64 = Base64.getDecoder()
            val hash = pbkdf2(password, b64.decode(parts[2]), parts[1].toIntOrNull() ?: return false)
            return MessageDigest.isEqual(hash, b64.decode(parts[3]))
        }
    }
}
