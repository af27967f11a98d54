package com.ellanex.app

/**
 * Keeps each question's section title on it, so sections can be walked as one flat list.
 */
data class FlatQuestion(
    val sectionTitle: String,
    val text: String,
    val reversed: Boolean,
    val index: Int,
)
