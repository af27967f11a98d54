package com.ellanex.app

// Maps an item index to the key of the item at that index.
class ProfileItemsKey2(
    private val key: (item: Object?) -> Object,
    private val items: List<Object?>,
) : (Int) -> Object {
    /**
     * Index must lie within items; otherwise the list lookup throws.
     */
    override operator fun invoke(index: Int): Object = key(items[index])
}
