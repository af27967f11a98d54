package com.ellanex.app

/**
 * Default content type of a lazy-list item: none.
 */
object NotificationSheetItemsNullType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
