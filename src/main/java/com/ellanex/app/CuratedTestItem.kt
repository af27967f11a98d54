package com.ellanex.app

// A curated test entry, identified by its slug, with display text, size and category.
data class CuratedTestItem(
    val slug: String,
    val title: String,
    val subtitle: String,
    val questionsCount: Int,
    val estimatedMinutes: Int,
    val category: String
)
