package com.ellanex.app

// Sort options for specialists list
internal enum class SpecSort(val label: String) {
    Rating("الأعلى تقييما"),
    Experience("الأكثر خبرة"),
    Name("الاسم"),
}
