package com.ellanex.app

// Default contentType for list items: always null.
object ProfileItemsNullType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Any? = null
}
