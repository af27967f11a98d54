package com.ellanex.app

object HomeApi {

    /** الأخصائي الكامل (بروفايل المختص). */
    data class SpecialistDetails(
        val id: String,
        val name: String,
        val nameAr: String,
        val role: String,
        val handle: String,
        val pic: String,
        val cover: String,
        val bio: String,
        val verification: String,
        val roleLabel: String,
        val isTrainee: Boolean,
        val qualification: String = "",
        val experience: String = "",
        val languages: List<String> = emptyList(),
        val specializations: List<String> = emptyList(),
        val rating: Double = 0.0,
        val ratingCount: Int = 0,
        val ratingScaleMax: Int = 5,
        val sessions: Int = 0,
        val trustScore: Int = 0,
        val level: Int = 0,
        val availability: String = "",
        val clinic: String = "",
        val profileUrl: String = "",
        val priceUsd: Double = 0.0,
        val priceEgp: Int = 0,
        val sessionMinutes: Int = 50,
        val specialty: String = ""
    ) {
        /**
         * Falls back only when nameAr is empty; a blank nameAr is still shown.
         */
        val displayName: String get() = nameAr.ifEmpty { name }
        /**
         * Case-sensitive, unlike online: only exactly "approved" counts.
         */
        val verified: Boolean get() = verification == "approved"
        val online: Boolean get() = availability.equals("online", ignoreCase = true)
        /**
         * Empty when priceUsd is zero or negative. Whole amounts drop the decimals (25.0 gives
         * "25"), others get one decimal in the default locale (12.5 gives "12.5").
         */
        val priceLabel: String
            get() = if (priceUsd > 0.0) "تبدأ من ${if (priceUsd % 1.0 == 0.0) priceUsd.toInt() else "%.1f".format(priceUsd)} USD / جلسة" else ""

    }

}
