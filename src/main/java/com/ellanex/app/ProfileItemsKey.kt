package com.ellanex.app

// Maps an item index to the key of the item at that index.
class ProfileItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items; otherwise the list lookup throws.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
