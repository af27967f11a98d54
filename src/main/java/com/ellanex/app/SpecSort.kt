package com.ellanex.app

// Sort options for specialists list
private enum class SpecSort(val label: String) {
    Rating("الأعلى تقييما"),
    Experience("الأكثر خبرة"),
    Name(""),
}
