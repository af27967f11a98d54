package com.ellanex.app

class HomeApi {
    // A specialist's profile fields and the labels and badges computed from them.
    data class SpecialistItem(
        val id: String,
        val name: String,
        val handle: String,
        val pic: String,
        val spec: String,
        val rating: Double = 0.0,
        val ratingCount: Int = 0,
        val experience: String = "",
        val qualification: String = "",
        val sessions: Int = 0,
        val availability: String = "",
        val verified: Boolean = false,
        val trainee: Boolean = false,
        val roleLabel: String = "",
        val priceUsd: Double = 0.0,
        val levelNum: Int = 0,
        val trustPct: Int = 0,
        val priceEgp: Int = 0,
        val instantStatus: String = "",
        val badges: List<String> = emptyList(),
        val shortBio: String = "",
        val country: String = "",
        val clinicAddress: String = "",
    ) {
        fun getOnline(): Boolean = availability.equals("online", ignoreCase = true)
        fun getInstantBadge(): Boolean = instantStatus == "available"
        /**
         * When both badges are present, "top_rated" takes precedence.
         */
        fun getQualityBadge(): String? = when {
            badges.contains("top_rated") -> "الأعلى تقييمًا"
            badges.contains("fast_responder") -> "سريع الاستجابة"
            else -> null
        }
        /**
         * Blank parts are dropped, so no stray separator appears; both blank gives "".
         */
        fun getLocationLine(): String = listOf(clinicAddress.trim(), country.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" • ")
        /**
         * "A / B" yields ["A", "B"].
         */
        fun getTags(): List<String> = spec
            .split('،', '/', '-', ',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        fun getVerifyUrl(): String = "https://specialists.example/verify/$handle"
        fun getPriceEgpLabel(): String = if (priceEgp > 0) "تبدأ من $priceEgp ج.م" else ""
        fun getVerifyBadgeCount(): Int = (if (verified) 1 else 0) + (if (qualification.isNotEmpty()) 1 else 0)
        fun getPriceLabel(): String {
            // The negated check also rejects NaN, so zero, negative and NaN prices all yield an
            // empty label.
            if (!(priceUsd > 0.0)) return ""
            val isIntegerValue = priceUsd % 1.0 == 0.0
            // Whole prices drop decimals (30.0 becomes "30"); others keep one digit in the default
            // locale (12.5 becomes "12.5").
            val amount = if (isIntegerValue) priceUsd.toInt().toString() else "%.1f".format(priceUsd)
            return "تبدأ من $amount USD / جلسة"
        }
    }
}
