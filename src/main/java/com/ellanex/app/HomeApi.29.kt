package com.ellanex.app

/**
 * The nested data classes are not inner, so each can be built without a HomeApi instance.
 */
class HomeApi {

    // ── Specialist filter criteria ────────────────────────────
    data class SpecFilter(
        val specialization: String = "",
        val minRating: Double = 0.0,
        val priceRange: String = "",
        val genderMode: String = "any",
        val instant: Boolean = false,
    )

    // ── Specialist dashboard ─────────────────────────────────

    data class SpecialistBookingItem(
        val id: String = "",
        val bookingDate: String = "",
        val bookingHour: Int = 0,
        val status: String = "",
        val sessionType: String = "",
        val clientName: String = "",
        val clientPic: String = ""
    )

    /**
     * A no-argument instance is a filled-in sample dashboard, not an empty one. Counts are
     * separate from the lists: upcomingSessions defaults to 3 while upcoming holds two items.
     * Trainee progress is 42 of 100 hours, i.e. 42%.
     */
    data class SpecialistDashboardData(
        val totalEarnings: Double = 14200.0,
        val completedSessions: Int = 28,
        val upcomingSessions: Int = 3,
        val averageRating: Double = 4.9,
        val ratingCount: Int = 36,
        val availableBalance: Double = 6800.0,
        val role: String = "specialist",
        val traineeHoursCompleted: Int = 42,
        val traineeHoursTotal: Int = 100,
        val supervisorName: String = "د. سلمى نور",
        val supervisorHandle: String = "salma-nour",
        val supervisorAvatar: String = "",
        val upcoming: List<SpecialistBookingItem> = listOf(
            SpecialistBookingItem("1", "2026-11-08", 17, "مؤكدة", "video", "يوسف حسن", ""),
            SpecialistBookingItem("2", "2026-11-09", 19, "مؤكدة", "audio", "ليلى فؤاد", "")
        ),
        val today: List<SpecialistBookingItem> = listOf(
            SpecialistBookingItem("3", "2026-11-07", 20, "مؤكدة", "video", "طارق سامي", "")
        ),
        val transactions: List<DashboardTransactionItem> = listOf(
            DashboardTransactionItem("t1", 350.0, 280.0, "completed", "2026-11-06", "payout"),
            DashboardTransactionItem("t2", 400.0, 320.0, "completed", "2026-11-04", "payout")
        )
    )

}
