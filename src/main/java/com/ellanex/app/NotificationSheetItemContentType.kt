package com.ellanex.app

/**
 * Maps a list index to the content type of the item at that index.
 */
class NotificationSheetItemContentType(
    private val contentType: (HomeApi.Notif) -> Any?,
    private val items: List<HomeApi.Notif>
) : (Int) -> Any? {
    /**
     * An idx outside items throws IndexOutOfBoundsException before contentType runs.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
