/*
 * Returns the key of the item at an index; an out-of-range index throws.
 */
package com.ellanex.app

class ItemsKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(this.items[index])
}
