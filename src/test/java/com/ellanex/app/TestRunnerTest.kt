/*
 * UI tests for a seven-question test reached from the home screen's tools tab. answerAll gives the
 * same choice to every question, and the result checks read each section's score and the total. A
 * reversed question makes the two sections score differently for the same choice. The last test
 * renames the test's slug in the shared store so the app cannot load it, and restores it in
 * finally so other tests still find it.
 */
package com.ellanex.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TestRunnerTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    // As a user takes it: the home screen's tools tab, then the test's entry there.
    private fun openGad7() {
        rule.waitForText(TOOLS)
        // The label may match more than one node, so the first match is tapped.
        rule.onAllNodesWithText(TOOLS).onFirst().performClick()
        rule.waitForText(TITLE)
        rule.onAllNodesWithText(TITLE).onFirst().performClick()
    }

    /**
     * performScrollTo fails if the node is absent, so this also asserts that it exists.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun answerAll(choice: String) {
        openGad7()
        rule.waitForText(START)
        click(START)
        for (i in 1..7) {
            // Waiting for the new question number keeps each tap from landing on the previous
            // question.
            rule.waitForText("السؤال $i من 7")
            click(choice)
        }
        rule.waitForText("النتيجة")
    }

    /**
     * The scroll fails when no node has the text, so shows works as an assertion.
     */
    private fun shows(text: String) = rule.onNodeWithText(text).performScrollTo()

    @Test fun openATestFromTheToolsTab() {
        openGad7()
        rule.waitForText("عدد الأسئلة: 7", substring = true)
        shows("خلال الأسبوعين الماضيين، كم مرة عانيت من المشكلات التالية؟")
        shows("هذا المقياس للتوعية فقط ولا يغني عن التشخيص لدى أخصائي.")
    }

    @Test fun answerQuestionByQuestionAndGoBack() {
        openGad7()
        rule.waitForText(START)
        click(START)
        rule.waitForText("السؤال 1 من 7")
        shows("الشعور بالتوتر أو القلق أو العصبية")
        click("عدة أيام")
        rule.waitForText("السؤال 2 من 7")
        shows("عدم القدرة على إيقاف القلق أو التحكم فيه")
        click("السؤال السابق")
        rule.waitForText("السؤال 1 من 7")
        shows("الشعور بالتوتر أو القلق أو العصبية")
    }

    // A reversed question counts 3 for "never": 0 + 0 + 0 in the first section, 3 + 0 + 0 + 0 in the second.
    @Test fun aReversedQuestionScoresItsChoicesTheOtherWayRound() {
        answerAll("أبداً")
        shows("الدرجة: 0 من 9")
        shows("الدرجة: 3 من 12")
        shows("مستوى خفيف")
        shows("المجموع: 3")
        // With a total of 3, the result offers no link to the specialists.
        rule.onNodeWithText(SPECIALISTS).assertDoesNotExist()
    }

    // 3 a question, but 0 for the reversed one: 9 and 9, a total of 18, at or above the threshold of 10.
    @Test fun theResultScoresEachSectionAndLeadsToTheSpecialists() {
        answerAll("تقريباً كل يوم")
        shows("الدرجة: 9 من 9")
        shows("الدرجة: 9 من 12")
        shows("المجموع: 18")
        click(SPECIALISTS)
        // The link must leave the result screen within 5 seconds.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("النتيجة").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aTestTheServerDoesNotHaveCannotBeLoaded() {
        // The same row object is changed in place and then put back, so the restore undoes exactly
        // this edit.
        val row = backend.store.tx { backend.store.table("tests").first { it.optString("slug") == "gad7" } }
        backend.store.tx { row.put("slug", "gad7-withdrawn") }
        try {
            openGad7()
            rule.waitForText("تعذر تحميل الاختبار")
        } finally {
            backend.store.tx { row.put("slug", "gad7") }
        }
    }

    /**
     * These labels are shared by the navigation helpers and the assertions.
     */
    private companion object {
        const val TOOLS = "الأدوات"
        const val TITLE = "مقياس القلق GAD-7"
        const val START = "ابدأ الاختبار"
        const val SPECIALISTS = "تصفح الأخصائيين"
    }
}
