/*
 * Value type grouping one category's id, text icon and title with its emoji strings.
 */
package com.ellanex.app

data class EmojiCategory(
    val id: String,
    val icon: String,
    val title: String,
    val emojis: List<String>
)
