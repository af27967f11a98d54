/*
 * Turns an item-to-content-type function into one keyed by index into a fixed list.
 */
package com.ellanex.app

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
