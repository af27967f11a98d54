package com.ellanex.app

/**
 * The kind of a tool the session copilot suggests, read from its category.
 */
enum class ToolType(val labelAr: String) {
    AI_LAB("تحليل مختبر ذكي"),
    AI_RADIOLOGY("قراءة أشعة ذكية"),
    INTERACTIVE("أداة تفاعلية");

    companion object {
        fun fromCategory(category: String): ToolType = when (category.lowercase()) {
            "ai_lab" -> AI_LAB
            "ai_radiology" -> AI_RADIOLOGY
            else -> INTERACTIVE
        }
    }
}
