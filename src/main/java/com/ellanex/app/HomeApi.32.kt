package com.ellanex.app

/**
 * This object only groups the data shapes used on the home screen and holds no state.
 */
object HomeApi {

    // مستوى الاختصاصي: النقاط والليفل والسعر
    data class SpecialistLevel(
        val roleLabel: String = "",
        val isTrainee: Boolean = false,
        val totalPoints: Int = 0,
        val level: Int = 1,
        val levelMin: Int = 0,
        val levelMax: Int = 99,
        val nextThreshold: Int = 100,
        val price: Double = 0.0,
        val priceEgp: Int = 0,
        val currency: String = "GBP",
        val symbol: String = "\u00A3",
        val minutes: Int = 50
    ) {
        // تقدم الرحلة داخل الليفل الحالي (0..1)
        val progress: Float
            get() {
                val span = levelMax - levelMin
                // An empty or inverted range returns 0, because dividing by a zero span would give
                // Infinity or NaN.
                if (span <= 0) return 0f
                // Points below levelMin count as zero and the result is capped at 1. For example,
                // levelMin 100, levelMax 200 and 150 points give 0.5, while 250 points give 1.
                return ((totalPoints - levelMin).coerceAtLeast(0).toDouble() / span)
                    .toFloat().coerceIn(0f, 1f)
            }

        // السعر للعرض: "£17.5 ≈ 900 ج.م"
        val priceLine: String
            get() = if (price <= 0) "" else
                "$symbol${if (price % 1.0 == 0.0) price.toInt().toString()
                    else String.format("%.1f", price)} ≈ $priceEgp ج.م"
    }

    // منشور اختصاصي
    data class SpecialistPost(
        val id: Int,
        val userName: String,
        val userPic: String,
        val isAnonymous: Boolean,
        val categoryLabel: String,
        val content: String,
        val image: String,
        val audio: String,
        val likesCount: Int,
        val commentsCount: Int,
        val timeText: String
    )

    // تقييم اختصاصي (نجوم + تعليق)
    data class SpecialistRating(
        val id: String,
        val userName: String,
        val userPic: String,
        val rating: Int,
        val comment: String,
        val createdAt: String
    )

    // مراجعة اختصاصي (تقييم + تعليق)
    data class SpecialistReview(
        val rating: Double,
        val comment: String,
        val createdAt: String,
        val userName: String,
        val userPic: String
    )

}
