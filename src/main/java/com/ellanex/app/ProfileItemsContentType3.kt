package com.ellanex.app

// Maps an item index to the content type of the item at that index.
class ProfileItemsContentType3(
    private val contentType: (item: Object?) -> Object?,
    private val items: List<Object?>,
) : (Int) -> Object? {
    /**
     * Index must lie within items; the content type may be null.
     */
    override operator fun invoke(index: Int): Object? = contentType(items[index])
}
