/*
 * Renders the clinic booking settings panel, reading and writing five MutableState holders owned
 * by the caller. A tappable banner marks the location as detected and fills both coordinates. A
 * switch turns offline booking on or off, and while it is on an address field and two coordinate
 * fields appear. Every edit writes straight back to its holder, so the caller sees it on the next
 * recomposition.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.alexzhirkevich.cupertino.CupertinoSwitch

/**
 * Keeps no state of its own. Coordinates are held as strings, so field text is stored exactly as
 * typed, without parsing.
 */
@Composable
internal fun ClinicBookingSettingsContent(
    autoLocated: MutableState<Boolean>,
    clinicLat: MutableState<String>,
    clinicLng: MutableState<String>,
    offlineEnabled: MutableState<Boolean>,
    clinicAddress: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Tapping fills in fixed coordinates (Cairo) as the detected location
        Box(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(ellanexAccent.copy(alpha = 0.12f)).clickable { autoLocated.value = true; clinicLat.value = "30.0444"; clinicLng.value = "31.2357" }.padding(vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.LocationOn, contentDescription = null, modifier = Modifier.size(15.dp), tint = ellanexAccent)
                // The label depends only on autoLocated and shows fixed literal coordinates, so
                // editing the coordinate fields later does not change it.
                Text(text = if (autoLocated.value) "تم تحديد موقعي: (30.0444, 31.2357)" else "تحديد موقعي الحالي تلقائياً", color = ellanexAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Fixed text, tied to none of the passed state.
        Text(text = "المنطقة الزمنية: توقيت القاهرة (GMT+2)", color = Color.White, fontSize = 12.5.sp)

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            CupertinoSwitch(checked = offlineEnabled.value, onCheckedChange = { offlineEnabled.value = it })
            Text(text = "متاح للحجز أوف لاين (في عيادتي)", color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        }

        // Turning the switch off hides these fields but leaves clinicAddress, clinicLat and
        // clinicLng holding their last values.
        if (offlineEnabled.value) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Text(text = "عنوان العيادة بالتفصيل", color = ellanexTextSecondary, fontSize = 11.5.sp)
                SettingsInputMini(value = clinicAddress.value, onValueChange = { clinicAddress.value = it })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Both boxes take weight 1f, so the two fields split the row width equally;
                    // the first edits clinicLng and the second edits clinicLat.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        SettingsInputMini(value = clinicLng.value, onValueChange = { clinicLng.value = it })
                    }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        SettingsInputMini(value = clinicLat.value, onValueChange = { clinicLat.value = it })
                    }
                }
                // Static hint text that reads no state.
                Text(text = "الإحداثيات دي اللي بتخلي العملاء القريبين منك يشوفوك أول النتائج في فلتر «الأقرب جغرافياً».", color = ellanexTextSecondary, fontSize = 10.5.sp, lineHeight = 14.sp)
            }
        }
    }
}
