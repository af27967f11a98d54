package com.ellanex.app

class HomeApi {

  data class TopBarCfg(val search: Boolean, val bell: Boolean, val avatar: Boolean, val banner: Boolean)
  data class ToolItem(
    val id: String,
    val title: String,
    val desc: String,
    val category: String,
    val color: String
  )

  /**
   * reversed defaults to false, so only questions built with reversed = true carry the flag.
   */
  data class TestQuestion(
    val text: String,
    val reversed: Boolean = false
  )

  /**
   * Omitting icon or questions gives a section with an empty icon and no questions, so code
   * reading sections must handle an empty list.
   */
  data class TestSection(
    val title: String,
    val icon: String = "",
    val questions: List<TestQuestion> = emptyList()
  )

  data class TrustItem(val title: String, val desc: String)

  data class TraineeDraft(
    val version: Int,
    val step: Int,
    val data: Map<String, String>
  )

  data class TraineeStatus(
    val state: String,
    val requestId: Int,
    val version: Int
  )

  data class UpdateCheckResult(
    val hasUpdate: Boolean,
    val patchVersion: Int,
    val clientPatchVersion: Int,
    val title: String,
    val description: String,
    val sizeHuman: String,
    val sizeBytes: Int,
    val changelog: List<String>,
    val patchUrl: String,
    val apkUrl: String,
    val apkSizeHuman: String
  )
}
