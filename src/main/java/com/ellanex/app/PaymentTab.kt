/*
 * Lists two payment tabs, each paired with a label string.
 */
package com.ellanex.app

internal enum class PaymentTab(val label: String) {
    MANUAL("فودافون كاش / إنستاباي"),
    CARD("")
}
