package com.ellanex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Shows the screen's name until the screen's own issue.
@Composable
fun TraineesScreen(
    onBack: () -> Unit,
    onOpenSpecialist: (String) -> Unit,
    onApply: () -> Unit,
) {
    Text("TraineesScreen", color = ellanexTextPrimary)
}

suspend fun loadTrainees(
    loading: MutableState<Boolean>, loadFailed: MutableState<Boolean>, items: MutableState<List<HomeApi.SpecialistItem>>,
): Unit = TODO("loadTrainees")
