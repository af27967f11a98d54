/*
 * Holds one trainee case report as four plain text fields.
 */
package com.ellanex.app

data class TraineeCaseReport(
    val id: String,
    val title: String,
    val technique: String,
    val status: String
)
