package com.ellanex.app

/**
 * Default content type of a lazy-list item: none.
 */
object NotificationSheetItemsNullTypeAlt : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
