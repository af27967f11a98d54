package com.ellanex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import backend.User
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class SpecialistsTabTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    // The seeded specialists whose cards this test reads ("د. ..." names).
    private val seeded: List<User> = backend.store.tx { backend.store.users.filter { it.role == "specialist" && it.name.startsWith("د. ") } }

    private fun byName(name: String) = seeded.first { it.name == name }

    /** Names on the cards now composed, top to bottom. */
    private fun shownNames(): List<String> = rule.onAllNodesWithText("د. ", substring = true).fetchSemanticsNodes()
        .sortedBy { it.boundsInRoot.top }.mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }?.firstOrNull { it.startsWith("د. ") } }

    private fun settled() = rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()

    private fun list() = rule.onAllNodes(hasScrollToIndexAction()).onFirst()

    // Scrolls down until nothing new shows (each page loads on the way); the names seen.
    private fun scrollThrough(): List<String> {
        list().performScrollToIndex(0)
        val seen = linkedSetOf<String>()
        var stale = 0
        while (stale < 3) {
            val before = seen.size
            Thread.sleep(150)
            rule.waitUntil(10_000) { settled() }
            seen += shownNames()
            swipeList()
            if (seen.size == before) stale++ else stale = 0
        }
        return seen.toList()
    }

    /** Every card's name in list order: one pass loads every page (a sorted page may land above), a second reads. */
    private fun allNames(): List<String> {
        scrollThrough()
        return scrollThrough().also { list().performScrollToIndex(0) }
    }

    // Runs [change]; then the whole list is exactly the seeded specialists that pass [check].
    private fun narrows(change: () -> Unit, check: (User) -> Boolean) {
        change()
        rule.waitUntil(10_000) { settled() && shownNames().let { names -> names.isNotEmpty() && names.all { check(byName(it)) } } }
        assertEquals(seeded.filter(check).map { it.name }.toSet(), allNames().toSet())
    }

    private fun openTab() {
        rule.waitForText("الأخصائيين")
        rule.onNodeWithText("الأخصائيين").performClick()
        rule.waitUntil(10_000) { shownNames().isNotEmpty() }
    }

    private fun filterRow() = rule.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("التقييم", substring = true)))
        .let { it[it.fetchSemanticsNodes().size - 1] }

    // Opens the chip that reads [chip] and picks [option].
    private fun pick(chip: String, option: String) {
        filterRow().performScrollToNode(hasText(chip))
        rule.onNodeWithText(chip).performScrollTo().performClick()
        rule.waitForText(option)
        // The menu may open partly off a small screen, so its item is clicked through its action.
        rule.onNodeWithText(option).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun toggle(chip: String) {
        filterRow().performScrollToNode(hasText(chip))
        rule.onNodeWithText(chip).performScrollTo().performClick()
    }

    // Scrolls less than a screen, so no card is passed unseen.
    private fun swipeList() {
        list().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 300f) }
        rule.waitForIdle()
    }

    @Test fun browseSpecialistsPageByPageUntilTheLastAndRetryAFailedPage() {
        openTab()
        // The second page fails, shows, and loads on retry.
        failRequestsTo("get_specialists.php?limit=10&offset=10").use {
            repeat(10) { if (rule.onAllNodesWithText("تعذر تحميل المزيد").fetchSemanticsNodes().isEmpty()) swipeList() }
            rule.waitForText("تعذر تحميل المزيد")
        }
        rule.onNodeWithText("إعادة المحاولة").performScrollTo().performClick()
        assertEquals(seeded.map { it.name }.toSet(), allNames().toSet())
        rule.onNodeWithText("تعذر تحميل المزيد").assertDoesNotExist()
    }

    @Test fun eachServerFilterReachesTheServerAndNarrowsTheList() {
        rule.signInAs("sara@example.com")
        openTab()
        narrows({ pick("التخصص: الكل", "علاج الإدمان") }) { it.extra.optString("specialization") == "علاج الإدمان" }
        pick("التخصص: علاج الإدمان", "الكل")
        narrows({ pick("التقييم: الكل", "4.5 فأعلى") }) { it.extra.optDouble("rating") >= 4.5 }
        pick("التقييم: +4.5", "الكل")
        narrows({ pick("السعر: الكل", "أكثر من 1000 ج.م") }) { it.extra.optInt("price") > 1000 }
        pick("السعر: أكثر من 1000", "الكل")
        // Sara is female: "my gender" keeps women only.
        narrows({ pick("الجنس: أي جنس", "جنسي فقط") }) { it.gender == "female" }
        pick("الجنس: جنسي فقط", "أي جنس")
        narrows({ toggle("فوري") }) { it.extra.optString("instant_status") == "available" }
        toggle("فوري")
        // Online and verified narrow the list on the client, and so does the query.
        narrows({ toggle("متاح الآن") }) { it.extra.optString("availability") == "online" }
        toggle("متاح الآن")
        narrows({ toggle("موثّق") }) { it.extra.optString("verification_status") == "approved" }
        toggle("موثّق")
        narrows({ rule.onNode(hasSetTextAction()).performTextInput("سلمى") }) { "سلمى" in it.name }
    }

    // The stand-in refuses min_rating=0 and gender_mode=any, so a full list proves neither was sent.
    @Test fun aRatingOfZeroAndGenderAnySendNoFilter() {
        openTab()
        narrows({ pick("التقييم: الكل", "4.5 فأعلى") }) { it.extra.optDouble("rating") >= 4.5 }
        pick("التقييم: +4.5", "الكل")
        pick("الجنس: أي جنس", "الجنس الآخر")
        pick("الجنس: الجنس الآخر", "أي جنس")
        rule.waitUntil(10_000) { settled() }
        assertEquals(seeded.map { it.name }.toSet(), allNames().toSet())
        rule.onNodeWithText("تعذر تحميل القائمة").assertDoesNotExist()
    }

    @Test fun sortSpecialists() {
        openTab()
        fun years(n: String) = byName(n).extra.optString("years_experience").toInt()
        val ratings = allNames().map { byName(it).extra.optDouble("rating") }
        assertEquals(seeded.size, ratings.size)
        assertEquals(ratings.sortedDescending(), ratings)
        pick("الأعلى تقييما", "الاسم")
        rule.waitForText("الاسم")
        allNames().let { assertEquals(it.sorted(), it) }
        pick("الاسم", "الأكثر خبرة")
        rule.waitForText("الأكثر خبرة")
        allNames().map { years(it) }.let { assertEquals(it.sortedDescending(), it) }
    }

    @Test fun openASpecialist() {
        openTab()
        val name = shownNames().first()
        rule.onAllNodesWithText(name).onFirst().performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("الأخصائيين").fetchSemanticsNodes().isEmpty() }
    }
}
