package com.ellanex.app

/**
 * Maps a list index to the key of the item at that index.
 */
class NotificationSheetItemKeyAlt(
    private val key: Function1<HomeApi.Notif, Any?>,
    private val items: List<HomeApi.Notif>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
