package com.ellanex.app

/** نوع المحتوى الافتراضي في ‎itemsIndexed‎: دائماً ‎null‎. */
class ItemNullContentTypeLambda(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Lookup kept so an out-of-range index still throws; result unused.
        items[index]
        return null
    }
}
