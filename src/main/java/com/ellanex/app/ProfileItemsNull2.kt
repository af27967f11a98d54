package com.ellanex.app

// Default contentType for list items: always null.
object ProfileItemsNull2 : (Object?)->Void? {
    /**
     * Ignores its argument, so every item gets the same null type.
     */
    override fun invoke(it: Object?): Void? = null
}
