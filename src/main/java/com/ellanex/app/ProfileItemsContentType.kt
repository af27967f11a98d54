package com.ellanex.app

// Maps an item index to the content type of the item at that index.
class ProfileItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; the content type may be null.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
