package com.ellanex.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val APPLY = "قدّم كمتدرب"

@RunWith(RobolectricTestRunner::class)
class TraineesTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    // The form scrolls, so its nodes may sit below the fold.
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun tap(text: String) {
        rule.waitForText(text)
        rule.onNodeWithText(text).performClick()
    }

    // From the home screen: its specialists tab, the trainees mode there, then the trainee programme.
    private fun openTrainees() {
        tap("الأخصائيين")
        tap("المتدربون")
        tap("برنامج المتدربين")
        rule.waitForText(APPLY)
        rule.waitForText("Mona Trainee")
    }

    // Each applying test has its own user, as the backend keeps one application a user.
    private fun openApplication(login: String) {
        rule.signInAs(login)
        openTrainees()
        rule.onNodeWithText(APPLY).performClick()
        rule.waitForText("الخطوة 1 من 3", substring = true)
    }

    private fun fillFirstStep(name: String, phone: String) {
        field(0).performTextInput(name)
        field(1).performTextInput(phone)
        click("أنثى")
    }

    @Test fun seeTraineesAndOpenOne() {
        openTrainees()
        // Other trainees (other areas' seeds) come first, so the list scrolls to the ones below the fold.
        val list = rule.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText("Karim Trainee"))
        list.performScrollToNode(hasText("Mona Trainee"))
        rule.onNodeWithText("Mona Trainee").performClick()
        // The trainee's page replaces the list.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(APPLY).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun guestIsSentToSignIn() {
        openTrainees()
        rule.onNodeWithText(APPLY).performClick()
        rule.waitForText("الدخول كزائر")
    }

    @Test fun applyAsTrainee() {
        openApplication("applicant1@example.com")
        fillFirstStep("Applicant One", "+201000000250")
        click("التالي")
        rule.waitForText("الخطوة 2 من 3", substring = true)

        // The saved draft comes back when the application is opened again.
        rule.onNodeWithContentDescription("رجوع").performClick()
        rule.onNodeWithText(APPLY).performClick()
        rule.waitForText("الخطوة 2 من 3", substring = true)
        click("السابق")
        rule.waitForText("Applicant One")
        click("التالي")
        rule.waitForText("الخطوة 2 من 3", substring = true)

        click("ماجستير")
        field(0).performTextInput("جامعة القاهرة")
        field(1).performTextInput("2020")
        click("التالي")
        rule.waitForText("الخطوة 3 من 3", substring = true)
        field(1).performTextInput("أريد التدرب تحت إشراف لأساعد الأسر")
        click("إرسال الطلب")
        rule.waitForText("تم إرسال طلبك وهو قيد المراجعة")
    }

    @Test fun staleDraftVersionIsRefused() {
        openApplication("applicant2@example.com")
        fillFirstStep("Applicant Two", "+201000000251")
        // Another device saves a draft meanwhile, so this screen's version is out of date.
        backend.store.insert("trainee_drafts",
            JSONObject().put("user_id", 251).put("version", 1).put("step", 1).put("data", JSONObject()))
        click("التالي")
        rule.waitForText("تغيّرت المسودة من جهاز آخر، أعد فتح الطلب")
        rule.onNodeWithText("الخطوة 1 من 3", substring = true).performScrollTo()
    }

    @Test fun serverFieldErrorShowsBesideField() {
        openApplication("applicant3@example.com")
        field(0).performTextInput("Applicant Three")
        field(1).performTextInput("abc")
        click("التالي")
        rule.waitForText("رقم الواتساب غير صالح")
        // The type was not chosen.
        rule.waitForText("هذا الحقل مطلوب")
    }
}
