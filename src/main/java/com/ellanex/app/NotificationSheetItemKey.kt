package com.ellanex.app

/**
 * Maps a list index to the key of the item at that index.
 */
class NotificationSheetItemKey(
    private val key: (HomeApi.Notif) -> Any?,
    private val items: List<HomeApi.Notif>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
