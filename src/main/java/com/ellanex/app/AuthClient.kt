package com.ellanex.app

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import org.json.JSONObject

/**
 * Sign-in, registration and password reset. Every call goes through HomeApi's transport and
 * cookies; a refusal throws an exception carrying the server's message, which the screens show.
 */
object AuthClient {
    data class RegisterParams(
        val name: String,
        val email: String,
        val whatsapp: String,
        val password: String,
        val address: String,
        val dateOfBirth: String,
        val gender: String,
        val contactType: String,
    )

    // The contact the code went to, and the server's note about it.
    data class RegisterResult(val email: String?, val message: String?)
    data class OtpRequest(val message: String)

    // Errors from the social sign-in page, held until the login screen collects them.
    private val socialErrorQueue = Channel<String>(Channel.UNLIMITED)
    val socialErrors: Flow<String> = socialErrorQueue.receiveAsFlow()

    fun reportSocialError(message: String) {
        socialErrorQueue.trySend(message)
    }

    // The provider's sign-in page; it comes back to the app as ellanex://auth?ott=… or ?error=….
    fun socialLoginUrl(provider: String): String = HomeApi.BASE + "/auth/social.php?provider=" + provider

    suspend fun login(login: String, password: String) {
        call("/api/auth/login.php", JSONObject().put("login", login.trim()).put("password", password), "فشل تسجيل الدخول")
        signedIn()
    }

    suspend fun register(p: RegisterParams): RegisterResult {
        val r = call(
            "/api/auth/register.php",
            JSONObject().put("name", p.name).put("email", p.email).put("whatsapp", p.whatsapp)
                .put("password", p.password).put("address", p.address).put("date_of_birth", p.dateOfBirth)
                .put("gender", p.gender).put("contact_type", p.contactType),
            "فشل إنشاء الحساب"
        )
        return RegisterResult(HomeApi.optStr(r, "email").ifEmpty { null }, HomeApi.optStr(r, "message").ifEmpty { null })
    }

    suspend fun completeRegistration(email: String, code: String) {
        call("/api/auth/verify_registration.php", JSONObject().put("email", email).put("code", code), "فشل التحقق")
    }

    suspend fun requestResetOtp(contact: String): OtpRequest =
        OtpRequest(HomeApi.optStr(call("/api/auth/request_reset_otp.php", JSONObject().put("contact", contact), "فشل إرسال الرمز"), "message"))

    suspend fun verifyResetOtp(contact: String, code: String) {
        call("/api/auth/verify_reset_otp.php", JSONObject().put("contact", contact).put("code", code), "فشل التحقق")
    }

    suspend fun resetPassword(contact: String, otp: String, newPass: String) {
        call("/api/auth/reset_password.php", JSONObject().put("contact", contact).put("code", otp).put("new_password", newPass),
            "فشل تغيير كلمة المرور")
    }

    // Signs in with the one-time token the social sign-in page handed back.
    suspend fun exchangeOtt(ott: String) {
        call("/api/auth/exchange_ott.php", JSONObject().put("ott", ott), "فشل تسجيل الدخول")
        signedIn()
    }

    // A sign-in starts a new session: a CSRF token cached for the old one is dropped, the user is
    // cached by me(), and the chat socket connects again as that user.
    private suspend fun signedIn() {
        HomeApi.csrfToken = null
        HomeApi.me()
        ChatWs.close()
        ChatWs.open()
    }

    private suspend fun call(path: String, body: JSONObject, fallback: String): JSONObject {
        val r = HomeApi.postJson(path, body)
        if (HomeApi.optStr(r, "status") != "success") throw Exception(HomeApi.optStr(r, "message").ifEmpty { fallback })
        return r
    }
}
