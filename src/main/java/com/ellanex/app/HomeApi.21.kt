package com.ellanex.app

object HomeApi {
    data class BarTab(val id: String, val title: String, val icon: String,
                      val visible: Boolean, val order: Int)
    data class BarsConfig(val version: Int, val topbar: TopBarCfg,
                          val tabs: List<BarTab>, val postsPerTool: Int)
    data class Booking(val id: Int, val date: String, val hour: Int,
                       val status: String, val withName: String, val withPic: String,
                       val specId: Int = 0)
    data class BookingDay(val date: String, val status: String, val hours: Set<Int> = emptySet())
    // Section key: "3d" when the title contains "3D", otherwise "test" or "tool" by category.
    data class CatalogTool(val slug: String, val title: String, val avatar: String, val category: String) {
        /**
         * Case-sensitive match, so a title containing only lowercase "3d" is not treated as 3D.
         */
        val is3D get() = title.contains("3D")
        /**
         * Any category other than exactly "test", including an empty one, falls into "tool".
         */
        val section get() = if (is3D) "3d" else (if (category == "test") "test" else "tool")
    }
    data class ChatActionResult(val ok: Boolean, val expired: Boolean = false)

}
