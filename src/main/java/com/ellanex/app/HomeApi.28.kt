package com.ellanex.app

class HomeApi(
    private val config: EllanexConfig,
    private val sessionStore: AuthSessionStore,
) {
    data class SessionSummary(
        val clinicalSummary: String,
        val keyTopics: List<String>,
        val actionItems: List<String>,
        val riskAssessment: String,
    )

    /**
     * Every field has a default, so SessionState() with no arguments reports a session that cannot
     * be joined and has empty status strings.
     */
    data class SessionState(
        val canJoin: Boolean = false,
        val status: String = "",
        val sessionStatus: String = "",
    )

    /**
     * Only metrics is nullable; the four lists are non-null but may be empty.
     */
    data class SessionCopilotState(
        val sayThis: List<String>,
        val askThis: List<String>,
        val clinicalNudges: List<String>,
        val suggestedTools: List<CopilotTool>,
        val metrics: ConversationMetrics?,
    )

    data class SessionDetailsData(
        val bookingId: Int,
        val bookingDate: String,
        val bookingHour: Int,
        val specialistName: String,
        val clientName: String,
        val sessionStatus: String,
        val bookingStatus: String,
        val startedAt: String,
        val endedAt: String,
        val actualDuration: String,
        val recordingUrl: String,
        val actionItems: List<String>,
        val keyTopics: List<String>,
        val clinicalSummary: String,
        val riskAssessment: String,
    )

}
