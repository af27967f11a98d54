/*
 * UI tests of the account settings screen under Robolectric, run against the shared test backend.
 * Each test adds and signs in a new user, reaches the settings through home's avatar and the
 * profile, and drives the form by its visible labels. Results are checked in the backend store,
 * the remember cookies and HomeApi.me(). The cases are saved edits, a refused email change, a save
 * without the CSRF token, account deletion, logging out, and leaving before the form loads.
 */
package com.ellanex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import backend.User
import java.net.CookieHandler
import java.net.CookieManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    // A user of this test's own, so the seed users keep their details.
    private fun newUser(): User {
        // nanoTime gives each call its own address, so repeated users do not clash; the acct
        // prefix is what the refused-edit test checks.
        val email = "acct${System.nanoTime()}@example.com"
        val u = backend.store.addUser("Mona Test", email, "", "Passw0rd!", verified = true)
        rule.signInAs(email)
        return u
    }

    // Home's avatar, then the profile's link to the settings.
    private fun openSettings() {
        rule.tapHomeAvatar()
        rule.waitForText("إعدادات الحساب")
        rule.onNodeWithText("إعدادات الحساب").performClick()
        rule.waitForText("حفظ التعديلات")
    }

    /**
     * Picks the i-th text input on the screen, so the indices follow the form's field order;
     * clearing first makes the new text replace the old value.
     */
    private fun setField(i: Int, text: String) =
        rule.onAllNodes(hasSetTextAction())[i].performScrollTo().apply { performTextClearance(); performTextInput(text) }

    private fun save() = rule.onNodeWithText("حفظ التعديلات").performScrollTo().performClick()

    /**
     * Only remember cookies with a value count, so a cookie left with an empty value reads as
     * gone.
     */
    private fun rememberCookies() =
        (CookieHandler.getDefault() as CookieManager).cookieStore.cookies.filter { it.name == "ellanex_remember" && it.value.isNotEmpty() }

    @Test fun editOnesDetails() {
        val u = newUser()
        openSettings()
        setField(0, "Mona Edited")
        setField(2, "أحب الرسم")
        setField(4, "الإسكندرية")
        setField(5, "31")
        rule.onNodeWithText("أنثى").performScrollTo().performClick()
        // onNode needs exactly one toggleable node on the screen; the saved consent comes back as
        // "1".
        rule.onNode(isToggleable()).performScrollTo().performClick()
        save()
        rule.waitForText("تم حفظ التعديلات بنجاح")
        // Read inside tx from the user object returned when it was added.
        assertEquals(listOf("Mona Edited", "الإسكندرية", "female", "31", "1"),
            backend.store.tx { listOf(u.name, u.address, u.gender, u.extra.getString("age"), u.extra.getString("marketing_consent")) })
        // Back on the profile, away from the form's own fields.
        rule.onNodeWithContentDescription("رجوع").performScrollTo().performClick()
        // Waits up to 10 seconds for the form to close before looking for the profile.
        rule.waitUntil(10_000) { !rule.showsText("حفظ التعديلات") }
        rule.waitForText("Mona Edited")
        // Field 2's text is checked on the profile, not in the store.
        rule.onNodeWithText("أحب الرسم").assertExists()
    }

    @Test fun leavingBeforeTheFormLoadsKeepsOneSignedIn() {
        newUser()
        rule.tapHomeAvatar()
        rule.waitForText("إعدادات الحساب")
        // The form's first question is answered only once the form has gone.
        backend.held({ rule.onNodeWithText("إعدادات الحساب").performClick() }) {
            rule.onNodeWithContentDescription("رجوع").performClick()
            rule.waitForIdle()
        }
        // Either the profile or the login screen can show; the asserts below tell which.
        rule.waitUntil(10_000) { rule.showsText("Mona Test") || rule.showsText("نسيت كلمة المرور؟") }
        // The held answer has come by the time a later one has.
        assertFalse(runBlocking { HomeApi.me() }.guest)
        rule.waitForIdle()
        assertFalse(rule.showsText("نسيت كلمة المرور؟"))
        rule.onNodeWithText("Mona Test").assertExists()
    }

    @Test fun anEditTheServerRefusesShowsItsMessage() {
        val u = newUser()
        openSettings()
        // An address the server reports as already in use, so the save is refused.
        setField(1, "omar@example.com")
        save()
        rule.waitForText("البريد الإلكتروني مستخدم بالفعل")
        // The email still has its generated prefix, so the refused edit changed nothing.
        assertTrue(backend.store.tx { u.email.startsWith("acct") })
    }

    @Test fun anEditWithoutTheCsrfTokenIsRefused() {
        val u = newUser()
        openSettings()
        setField(0, "No Token")
        // Cleared after the form has loaded, so only the save goes without a token.
        HomeApi.csrfToken = ""
        save()
        rule.waitForText("رمز الحماية غير صالح، أعد المحاولة")
        assertEquals("Mona Test", backend.store.tx { u.name })
    }

    @Test fun deleteTheAccountAfterAConfirmation() {
        val u = newUser()
        // Hides chat 77 locally so the test can see that the deletion clears it.
        ChatPrefs.hide(77)
        openSettings()
        rule.onNodeWithText("حذف الحساب").performScrollTo().performClick()
        rule.onNodeWithText("تأكيد الحذف النهائي").performClick()
        rule.waitForText("نسيت كلمة المرور؟")
        assertNull(backend.store.user(u.id))
        assertFalse(ChatPrefs.isHidden(77))
        assertTrue(rememberCookies().isEmpty())
        // The old password no longer signs in: login fails with the wrong-credentials message.
        val err = runCatching { runBlocking { AuthClient.login(u.email, "Passw0rd!") } }.exceptionOrNull()
        assertEquals("البريد أو كلمة المرور غير صحيحة", err?.message)
    }

    @Test fun logOut() {
        val u = newUser()
        openSettings()
        rule.onNodeWithText("تسجيل الخروج").performScrollTo().performClick()
        rule.waitUntil(10_000) { !rule.showsText("حفظ التعديلات") }
        assertTrue(rememberCookies().isEmpty())
        // Logging out must also drop the user's remember tokens on the server.
        assertFalse(backend.store.tx { backend.store.rememberTokens.containsValue(u.id) })
        assertTrue(runBlocking { HomeApi.me() }.guest)
    }
}
