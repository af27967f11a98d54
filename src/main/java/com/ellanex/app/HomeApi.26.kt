package com.ellanex.app

object HomeApi {

    data class Noor(val title: String, val subtitle: String, val online: Boolean)

    data class Notif(
        val id: Int,
        val title: String,
        val message: String,
        val time: String,
        val read: Boolean,
        val type: String = "",       // الحقل الخام type
        val category: String = "",   // مهم / تفاعل / إعلان
        val action: String = "",
        val link: String = ""        // رابط الإجراء إن وُجد
    ) {
        /**
         * Flags are not exclusive, so one item can be both important and an interaction. English
         * words match as substrings ignoring case, Arabic words as plain substrings, and the
         * listed types only by exact lowercase match.
         */
        val isImportant: Boolean get() =
            category.lowercase().contains("important") || type.lowercase().contains("important") || category.contains("مهم") ||
            type.lowercase() == "session" || type.lowercase() == "booking" || type.lowercase() == "missed_call"
        /**
         * An item with empty category, type and action fails all three checks, so it falls under
         * no filtered tab.
         */
        val isInteraction: Boolean get() =
            category.lowercase().contains("interaction") || type.lowercase().contains("interaction") || category.contains("تفاعل") ||
            type.lowercase() == "comment" || type.lowercase() == "message" || type.lowercase() == "like" || type.lowercase() == "follow" || type.lowercase() == "mention" || action.lowercase() == "comment"
        /**
         * Arabic words are checked only in category, never in type, while "announce" also matches
         * "announcement".
         */
        val isAnnouncement: Boolean get() =
            category.lowercase().contains("announce") || type.lowercase().contains("announce") || category.contains("إعلان") || category.contains("تحديث")
    }

    /**
     * The defaults give a failed, all-zero result.
     */
    data class NotifStats(val success: Boolean = false, val total: Int = 0, val unread: Int = 0, val archived: Int = 0)

    enum class NotifTab(val id: String, val label: String) {
        ALL("all", "الكل"),
        IMPORTANT("important", "مهم"),
        INTERACTION("interaction", "تفاعل"),
        ANNOUNCEMENTS("announcements", "إعلانات")
    }

    // نتيجة دفعة واحدة
    data class PendingBatchResult(
        val ok: Boolean,
        val orderId: String = "",
        val finalAmount: Double = 0.0,
        val bookingIdsStr: String = "",
        val isFree: Boolean = false,
        val msg: String = ""
    )

    // ── ملاحظاتي ──────────────────────────────────────────────────────────────

    data class PersonalNoteItem(
        val id: Int,
        val title: String,
        val description: String,
        val type: String,
        val priority: String,
        val status: String,
        val progress: Int,
        val tags: String,
        val createdAt: String
    )

}
