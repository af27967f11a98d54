package com.ellanex.app

/** 필드 정의 */
internal data class FDef(val key: String, val label: String,
    val kind: String = "text",
    val optional: Boolean = false,
    val options: List<Pair<String, String>> = emptyList()
)
