/*
 * Covers sign-in, guest entry, registration and password reset with emailed codes, and social
 * sign-in through the backend's provider pages. Each test first lands on the login screen by
 * delivering an auth error link, whoever an earlier test left signed in. It then fills the text
 * fields by their index on the current screen, and checks the outcome through the UI and through
 * HomeApi.me. One-time codes are read from the backend store. Social sign-in follows the page the
 * app opens, reads the provider's redirect without following it, and delivers it back as a link.
 */
package com.ellanex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    /**
     * Text fields are counted from the top of the current screen, so the indices change from one
     * screen to the next.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    // A link opening the app, as the system hands it to the running activity.
    private fun deliver(link: String) = rule.runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    // Coming back from a cancelled social sign-in lands on the login screen, whoever an earlier
    // test left signed in.
    private fun openLogin() {
        deliver("ellanex://auth?error=" + Uri.encode("تم إلغاء تسجيل الدخول"))
        rule.waitForText(GUEST)
    }

    // Buttons may sit below the fold of the scrolling form.
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun logIn(login: String, password: String) {
        field(0).performTextInput(login)
        field(1).performTextInput(password)
        click("دخول")
    }

    // A wrong code is refused and the code step stays; then the right one goes in.
    private fun enterCode(code: String) {
        // Types a code that cannot be the real one: 111111 when the real code is 000000, and
        // 000000 otherwise.
        field(0).performTextInput(if (code == "000000") "111111" else "000000")
        rule.waitForText("رمز التحقق غير صحيح أو منتهي")
        field(0).performTextClearance()
        field(0).performTextInput(code)
    }

    /**
     * nanoTime makes each address new, so registration does not hit an existing account.
     */
    private fun newEmail() = "user${System.nanoTime()}@example.com"

    // The provider page's answer (a redirect to the app) for this query.
    private fun providerRedirect(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        // The redirect is not followed, so its Location header can be read. That header holds the
        // link to hand to the app.
        c.instanceFollowRedirects = false
        return c.getHeaderField("Location").also { c.disconnect() }
    }

    @Test fun logInWithEmailAndPassword() {
        openLogin()
        logIn("sara@example.com", "Passw0rd!")
        rule.waitForText(HOME)
        val me = runBlocking { HomeApi.me() }
        assertFalse(me.guest)
        assertEquals("sara", me.handle)
        // The chat socket connects again, now as the signed-in user.
        rule.waitUntil(10_000) { ChatWs.connected && ChatWs.currentUserId == 1 }
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        openLogin()
        logIn("sara@example.com", "wrong-password")
        rule.waitForText("البريد أو كلمة المرور غير صحيحة")
        assertTrue(rule.onAllNodesWithText(HOME).fetchSemanticsNodes().isEmpty())
        // A refused password leaves the session a guest.
        assertTrue(runBlocking { HomeApi.me() }.guest)
    }

    @Test fun continueAsGuest() {
        openLogin()
        click(GUEST)
        rule.waitForText(HOME)
        assertTrue(runBlocking { HomeApi.me() }.guest)
    }

    @Test fun registerWithACodeThenLogIn() {
        val email = newEmail()
        openLogin()
        click("حساب جديد")
        rule.waitForText("إنشاء الحساب")
        field(0).performTextInput("Lina Test")
        field(1).performTextInput(email)
        field(2).performTextInput("Cairo")
        field(3).performTextInput("Secret123!")
        field(4).performTextInput("Secret123!")
        click("إنشاء الحساب")
        rule.waitForText("رمز التحقق")
        // The store keeps the code sent for this address and purpose. The !! fails the test if
        // none was sent.
        enterCode(backend.store.lastOtp(email, "register")!!)
        rule.waitForText("تم إنشاء حسابك بنجاح")
        click("الذهاب لتسجيل الدخول")
        rule.waitForText(GUEST)
        logIn(email, "Secret123!")
        rule.waitForText(HOME)
        assertEquals("Lina Test", runBlocking { HomeApi.me() }.name)
    }

    @Test fun resetAPasswordWithACode() {
        val email = newEmail()
        // Added as already verified, so it can sign in with the old password.
        backend.store.addUser("Reset User", email, "", "OldPass123!", verified = true)
        openLogin()
        click("نسيت كلمة المرور؟")
        rule.waitForText("إرسال رمز التحقق")
        field(0).performTextInput(email)
        click("إرسال رمز التحقق")
        rule.waitForText("رمز التحقق")
        enterCode(backend.store.lastOtp(email, "reset")!!)
        rule.waitForText("كلمة المرور الجديدة")
        field(0).performTextInput("NewPass123!")
        field(1).performTextInput("NewPass123!")
        click("تغيير كلمة المرور")
        rule.waitForText("تم حفظ كلمة المرور بنجاح")
        click("تسجيل الدخول")
        rule.waitForText(GUEST)
        logIn(email, "OldPass123!")
        // The old password is refused after the reset.
        rule.waitForText("البريد أو كلمة المرور غير صحيحة")
        field(1).performTextClearance()
        field(1).performTextInput("NewPass123!")
        click("دخول")
        rule.waitForText(HOME)
    }

    @Test fun socialSignInByOneTimeToken() {
        val email = newEmail()
        openLogin()
        click("Google")
        val page = shadowOf(rule.activity).nextStartedActivity.data.toString()
        // The button opens a provider page served from the app's own API base.
        assertTrue(page.startsWith(HomeApi.BASE))
        // The email added to the query is taken as the provider account, and it becomes the new
        // user's address.
        val link = providerRedirect("$page&email=" + Uri.encode(email))
        deliver(link)
        rule.waitForText(HOME)
        assertEquals(email, backend.store.userByEmail(email)?.email)
        assertFalse(runBlocking { HomeApi.me() }.guest)
        // The same token works only once: back on the login screen it is refused.
        openLogin()
        // Delivering the same link a second time is refused.
        deliver(link)
        rule.waitForText("رابط الدخول غير صالح أو مستخدم")
    }

    @Test fun aCancelledSocialSignInShowsItsError() {
        openLogin()
        click("Facebook")
        val page = shadowOf(rule.activity).nextStartedActivity.data.toString()
        // With cancel=1 the provider page redirects back with an error, which the login screen
        // shows.
        deliver(providerRedirect("$page&cancel=1"))
        rule.waitForText("تم إلغاء تسجيل الدخول")
    }

    private companion object {
        const val GUEST = "الدخول كزائر"
        const val HOME = "الرئيسية"
    }
}
