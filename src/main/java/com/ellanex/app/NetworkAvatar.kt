package com.ellanex.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// A round picture loaded from url (absolute, or a path on the API's host). Until it loads, or
// when there is none, the name's first letter stands in.
@Composable
fun NetworkAvatar(url: String, name: String, size: Dp) {
    val image = rememberRemoteImage(url)
    Box(Modifier.size(size).clip(CircleShape).background(ellanexAccent.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
        if (image != null) Image(image, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(name.trim().take(1).uppercase(), color = ellanexAccent, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.Bold)
    }
}

// The picture at url (absolute, or a path on the API's host), or null until it loads or when it
// can't be had.
@Composable
fun rememberRemoteImage(url: String): ImageBitmap? {
    val image by produceState<ImageBitmap?>(null, url) {
        if (url.isBlank()) return@produceState
        value = withContext(Dispatchers.IO) {
            try {
                val full = if (url.startsWith("http")) url else HomeApi.BASE + "/" + url.trimStart('/')
                URL(full).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
            } catch (_: Exception) { null }
        }
    }
    return image
}
