package com.ellanex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

// Parts that only the profile screen's pieces call. Until the profile screen's issue each shows
// its name, as the profile screen itself does.

@Composable
fun InfoIconChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    Text("InfoIconChip")
}

@Composable
fun ProfileTabItem(text: String, isActive: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Text("ProfileTabItem", modifier)
}

@Composable
fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text("FilterChip")
}
