package com.ellanex.app

import android.content.Context

class HomeApi(private val context: Context) {

    companion object {
        private val TAG = "AppDebug"
        private val BASE = if (BuildConfig.DEBUG) "http://10.0.2.2:8000" else "https://app.example"
    }

    data class Slot(
        val startAt: String,
        val day: String,
        val dateLabel: String,
        val time: String,
        val isFri: Boolean = false,
        val meetingLink: String = "",
        val specialistName: String = "",
        val specialtyLabel: String = "",
        val sessionType: String = "",
        val score: Int = 0
    ) {
        /**
         * Voice counts as a video session too. Any other value, including the empty default, gives
         * false.
         */
        val isVideoSession: Boolean get() = sessionType == "video" || sessionType == "voice"
    }

    data class Action(val icon: String, val label: String, val color: String, val url: String)
    data class CommunityPost(val title: String, val body: String, val url: String)

    data class HomeData(
        val greeting: String = "أهلاً وسهلاً",
        val nextSession: Slot? = null,
        val meetingLink: String = "",
        val numArticles: Int = 0,
        val numBookingsDone: Int = 0,
        val journalSlugs: List<String> = listOf("", "", "", ""),
        val actions: List<Action> = fallbackActions(),
        val community: List<CommunityPost> = emptyList()
    )

    data class HomeResult(val data: HomeData?, val error: String?)

    data class SpecialistSettings(
        val specializations: String = "",
        val qualification: String = "",
        val yearsExperience: String = "",
        val languages: String = "",
        val shortBio: String = "",
        val clinicAddress: String = "",
        val workStart: Int = 15,
        val workEnd: Int = 19,
        val breaks: List<String> = emptyList(),
        val weekOffs: Set<Int> = emptySet(),
        val sessionDuration: Int = 50,
        val preferredSessionType: String = "video",
        val offlineBookingEnabled: Boolean = false
    ) {
        /**
         * Splits on slash, Arabic comma, comma and hyphen, then drops blank pieces. For example,
         * "عربي، English - Français" gives three entries, a hyphenated name is split in two, and
         * an empty string gives an empty list.
         */
        val languagesList: List<String> get() = languages.split('/', '،', ',', '-').map{ it.trim() }.filter{ it.isNotEmpty() }
        val sessionBadge: String get() = if (offlineBookingEnabled) "حجز أونلاين + عيادة" else "الحجز أونلاين (فيديو/صوت) فقط"
    }

    data class TestData(
        val slug: String,
        val title: String,
        val description: String,
        val testName: String,
        val subtitle: String?,
        val disclaimerText: String?,
        val specialistThreshold: Int = 10,
        val answers: List<String> = emptyList(),
        val sections: List<TestSection> = emptyList(),
        val explanations: List<TestExplanation> = emptyList(),
        val totalQuestions: Int = 0
    )

    data class TestExplanation(
        val maxScore: Int,
        val description: String
    )

    data class TestSection(
        val label: String,
        val sectionInfo: String?,
        val questions: List<TestQuestion>
    )

    data class StepItem(
        val title: String,
        val desc: String
    )

}
