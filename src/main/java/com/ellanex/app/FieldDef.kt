package com.ellanex.app

/** One field of a form: its key, label, kind, whether it is optional, and its options. */
internal data class FieldDef(val key: String, val label: String,
    val kind: String = "text",
    val optional: Boolean = false,
    val options: List<Pair<String, String>> = emptyList()
)
