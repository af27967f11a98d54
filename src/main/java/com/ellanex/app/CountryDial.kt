package com.ellanex.app

/**
 * A country name paired with its dial code.
 */
data class CountryDial(val name: String, val code: String)
