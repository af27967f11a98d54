package com.ellanex.app

internal class ChatThreadListItemContentType(
    private val items: List<ChatThreadListItem>
) : (Int) -> Any? {

    // Content type of the item at the given index; none is set, so all items share one.
    override operator fun invoke(index: Int): Any? {
        // Out-of-range indexes still throw here, even though the result is always null.
        items[index]
        return null
    }

}
