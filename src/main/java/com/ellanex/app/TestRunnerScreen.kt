package com.ellanex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Keeps each question's section title on it, so sections can be walked as one flat list.
 */
data class FlatQuestion(
    val sectionTitle: String,
    val text: String,
    val reversed: Boolean,
    val index: Int,
)

// Shows the screen's name until the test runner's issue.
@Composable
fun TestRunnerScreen(slug: String, onBack: () -> Unit, onOpenSpecialists: () -> Unit) {
    Text("TestRunnerScreen", color = ellanexTextPrimary)
}
