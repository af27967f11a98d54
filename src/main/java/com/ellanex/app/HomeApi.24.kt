package com.ellanex.app

/**
 * Nested data classes get equals, hashCode and copy from their constructor properties.
 */
class HomeApi {
  data class Hero(val title: String, val subtitle: String, val cta: String)
  data class ConversationMetrics(val totalWords: Int, val talkRatio: Map<String, Double>, val wpm: Map<String, Int>, val questionsCount: Int)
  data class CopilotTool(val slug: String, val title: String, val reason: String, val category: String, val url: String)
  data class EnhancedUser(val id: String, val name: String, val nameAr: String, val handle: String, val bio: String, val pic: String, val cover: String, val role: String, val specialization: String, val createdAt: String, val followersCount: Int, val isFollowing: Boolean)
  data class FollowResult(val following: Boolean, val followersCount: Int)

  /**
   * Every field has a default, so Kotlin also generates a no-argument constructor, and absent
   * values become empty strings or zero rather than null.
   */
  data class DashboardTransactionItem(
      val id: String = "", 
      val totalAmount: Double = 0.0,
      val netAmount: Double = 0.0,
      val status: String = "",
      val createdAt: String = "",
      val type: String = ""
  )
}
