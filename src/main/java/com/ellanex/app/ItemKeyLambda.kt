package com.ellanex.app

/** مفتاح العنصر في ‎itemsIndexed‎: يمرّر الفهرس والعنصر إلى دالة المفتاح. */
class ItemKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws IndexOutOfBoundsException from the list lookup.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
