// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// The sign-in endpoints: login, register + OTP, password reset, one-time tokens, the social sign-in page, logout.
package backend

import okhttp3.mockwebserver.MockResponse
import java.net.URLEncoder

private const val WRONG_LOGIN = "البريد أو كلمة المرور غير صحيحة"
private const val NOT_VERIFIED = "الحساب غير مفعل بعد"
private const val ACCOUNT_EXISTS = "الحساب موجود بالفعل"
private const val NAME_REQUIRED = "الاسم مطلوب"
private const val SHORT_PASSWORD = "كلمة المرور يجب أن تكون 8 أحرف على الأقل"
private const val CONTACT_REQUIRED = "البريد الإلكتروني أو رقم واتساب مطلوب"
private const val BAD_OTP = "رمز التحقق غير صحيح أو منتهي"
private const val NO_ACCOUNT = "لا يوجد حساب بهذه البيانات"
private const val BAD_OTT = "رابط الدخول غير صالح أو مستخدم"
private const val CANCELLED = "تم إلغاء تسجيل الدخول"
private const val UNSUPPORTED = "مزود الدخول غير مدعوم"
private const val OTT_LIFETIME = 5 * 60_000

private fun sentTo(contact: String) = "أرسلنا رمز التحقق إلى $contact"

fun BackendServer.login(c: Call): MockResponse {
    val b = c.body()
    val user = store.userByContact(b.optString("login"))
    if (user == null || !Store.checkPassword(b.optString("password"), user.passwordHash)) return fail(WRONG_LOGIN)
    if (!user.verified) return fail(NOT_VERIFIED)
    signIn(c, user.id)
    return success("user_id" to user.id)
}

fun BackendServer.register(c: Call): MockResponse {
    val b = c.body()
    val viaWhatsapp = b.optString("contact_type") == "whatsapp"
    val name = b.optString("name").trim()
    val email = b.optString("email").trim()
    val whatsapp = b.optString("whatsapp").trim()
    val password = b.optString("password")
    val contact = if (viaWhatsapp) whatsapp else email
    when {
        name.isEmpty() -> return fail(NAME_REQUIRED)
        password.length < 8 -> return fail(SHORT_PASSWORD)
        contact.isEmpty() -> return fail(CONTACT_REQUIRED)
    }
    // In WhatsApp mode the email is a placeholder, so only the number counts as "already used".
    val used = if (viaWhatsapp) listOf(whatsapp) else listOf(email, whatsapp)
    store.tx {
        if (store.users.any { u -> u.verified && used.any { u.hasContact(it) } }) return@tx null
        store.users.removeAll { !it.verified && it.hasContact(contact) }
        store.addUser(name, email, whatsapp, password, verified = false).apply {
            address = b.optString("address")
            dateOfBirth = b.optString("date_of_birth")
            gender = b.optString("gender")
        }
    } ?: return fail(ACCOUNT_EXISTS)
    store.newOtp(contact, "register")
    return success("email" to contact, "message" to sentTo(contact))
}

fun BackendServer.verifyRegistration(c: Call): MockResponse {
    val b = c.body()
    val contact = b.optString("email").trim()
    val ok = store.tx {
        val otp = store.findOtp(contact, "register", b.optString("code")) ?: return@tx false
        otp.used = true
        store.users.lastOrNull { !it.verified && it.hasContact(contact) }?.verified = true
        true
    }
    return if (ok) success("message" to "تم تفعيل الحساب") else fail(BAD_OTP)
}

fun BackendServer.requestResetOtp(c: Call): MockResponse {
    val contact = c.body().optString("contact").trim()
    if (store.userByContact(contact)?.verified != true) return fail(NO_ACCOUNT)
    store.newOtp(contact, "reset")
    return success("message" to sentTo(contact))
}

fun BackendServer.verifyResetOtp(c: Call): MockResponse {
    val b = c.body()
    return if (store.findOtp(b.optString("contact"), "reset", b.optString("code")) != null) success() else fail(BAD_OTP)
}

fun BackendServer.resetPassword(c: Call): MockResponse {
    val b = c.body()
    val contact = b.optString("contact").trim()
    val password = b.optString("new_password")
    return store.tx {
        val otp = store.findOtp(contact, "reset", b.optString("code"))
        val user = store.userByContact(contact)?.takeIf { it.verified }
        when {
            otp == null || user == null -> fail(BAD_OTP)
            password.length < 8 -> fail(SHORT_PASSWORD)
            else -> {
                otp.used = true
                user.passwordHash = Store.hashPassword(password)
                store.rememberTokens.values.removeAll { it == user.id }
                success()
            }
        }
    }
}

fun BackendServer.exchangeOtt(c: Call): MockResponse {
    val ott = c.body().optString("ott")
    val userId = store.tx { store.oneTimeTokens[ott]?.takeIf { it.usable() }?.also { it.used = true }?.userId }
        ?: return fail(BAD_OTT)
    signIn(c, userId)
    return success("user_id" to userId)
}

fun BackendServer.logout(c: Call): MockResponse {
    store.tx {
        c.session.userId = null
        c.cookies["ellanex_remember"]?.let { store.rememberTokens.remove(it) }
    }
    c.setCookies += "ellanex_remember=; Path=/; Max-Age=0"
    return success()
}

private fun appRedirect(key: String, value: String) =
    redirect("ellanex://auth?$key=" + URLEncoder.encode(value, "UTF-8").replace("+", "%20"))

/** The stand-in for the Google/Facebook sign-in screen: asks for an email, then returns to the app with a one-time token. */
fun BackendServer.socialPage(c: Call): MockResponse {
    val provider = c.query["provider"].orEmpty()
    if (provider != "google" && provider != "facebook") return appRedirect("error", UNSUPPORTED)
    if (c.query["cancel"] == "1") return appRedirect("error", CANCELLED)
    val email = c.query["email"].orEmpty().trim()
    if ('@' !in email) {
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(socialHtml(provider))
    }
    // Any address containing '@' is accepted as the signed-in account, and the user is created or
    // marked verified on the spot. A real Google or Facebook sign-in differs: there the provider
    // authenticates the person before sending them back to the app.
    val ott = Store.randomToken(24)
    store.tx {
        val user = store.userByEmail(email)
            ?: store.addUser(email.substringBefore('@'), email, "", Store.randomToken(), verified = true)
        user.verified = true // the provider vouches for the email
        store.oneTimeTokens[ott] = Token(user.id, System.currentTimeMillis() + OTT_LIFETIME)
    }
    return appRedirect("ott", ott)
}

private fun socialHtml(provider: String): String {
    val title = provider.replaceFirstChar { it.uppercase() }
    return """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>Sign in with $title</title></head>
<body style="font-family:sans-serif;max-width:420px;margin:40px auto;padding:0 16px">
<h2>Sign in with $title</h2>
<form method="get" action="/auth/social.php">
<input type="hidden" name="provider" value="$provider">
<p><label>Email<br><input type="email" name="email" required style="width:100%;padding:8px"></label></p>
<p><button type="submit">Continue</button> <a href="?provider=$provider&amp;cancel=1">Cancel</a></p>
</form>
</body></html>
"""
}
