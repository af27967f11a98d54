/*
 * Small stateless Compose pieces for the profile screen. The icon chip, the tab cell and the
 * filter pill each take a label and an onClick from the caller, so the caller keeps track of which
 * tab or filter is active and passes that flag back in. RemoteImage puts a remotely loaded picture
 * inside a Box, and the Box keeps the caller's size and background until the bitmap arrives.
 */
package com.ellanex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Parts that only the profile screen and its helpers call.

// A round icon over its label; the info row holds five of them.
@Composable
fun InfoIconChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the press ripple stays inside the rounded corners. The
    // 4dp padding comes after it, so the padding is part of the tap area.
    Column(Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(ellanexGlassCard).border(1.dp, ellanexGlassBorder, CircleShape),
            contentAlignment = Alignment.Center) {
            // No content description is given, because the label text under the icon already names
            // the chip.
            Icon(icon, null, Modifier.size(20.dp), tint = ellanexAccent)
        }
        Text(label, color = ellanexTextSecondary, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
fun ProfileTabItem(text: String, isActive: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so any width or weight it sets applies to the whole cell.
    // The active cell gets a faint accent fill at 18% alpha, and the others stay transparent.
    Box(modifier.clip(RoundedCornerShape(10.dp)).background(if (isActive) ellanexAccent.copy(alpha = 0.18f) else Color.Transparent)
        .clickable(onClick = onClick).padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        // The label is kept to one line, so a long label is cut off instead of making one tab
        // taller than its neighbours.
        Text(text, color = if (isActive) ellanexAccent else ellanexTextSecondary, fontSize = 12.sp,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Center, maxLines = 1)
    }
}

@Composable
fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(Modifier.clip(RoundedCornerShape(20.dp)).background(if (selected) ellanexAccent else Color.White.copy(alpha = 0.06f))
        .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp)) {
        // Selected text uses the screen background colour, so it stays readable on the accent
        // fill.
        Text(label, color = if (selected) ellanexBg else Color.White, fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}

// A picture loaded from url (absolute, or a path on the API's host); nothing shows until it
// loads, so the modifier's background stands in.
@Composable
fun RemoteImage(url: String, description: String, modifier: Modifier, contentScale: ContentScale = ContentScale.Crop) {
    val image = rememberRemoteImage(url)
    // The Box carries the modifier, not the Image, so the space is held while image is null.
    // matchParentSize makes the picture follow the Box instead of setting its size.
    Box(modifier) { image?.let { Image(it, description, Modifier.matchParentSize(), contentScale = contentScale) } }
}
