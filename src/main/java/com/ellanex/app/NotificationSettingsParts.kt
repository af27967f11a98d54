package com.ellanex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.alexzhirkevich.cupertino.CupertinoSwitch

// Parts that only the notification settings and their helpers call.

// The settings are kept on the device: the sheet applies them to its list, NotifWatcher the sound.
fun notifSettings(ctx: Context): SharedPreferences = ctx.getSharedPreferences("notif_settings", Context.MODE_PRIVATE)

@Composable
fun SectionTitle(title: String) {
    Text(title, color = ellanexAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Right,
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 6.dp))
}

// The whole row toggles, not only the switch.
@Composable
fun NotifToggle(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    Row(Modifier.fillMaxWidth().toggleable(checked, enabled) { onChange(it) }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 10.dp)) {
            Text(title, color = if (enabled) ellanexTextPrimary else ellanexTextSecondary, fontSize = 14.sp)
            Text(subtitle, color = ellanexTextSecondary, fontSize = 12.sp)
        }
        CupertinoSwitch(checked, if (enabled) onChange else null)
    }
}

fun saveNotificationSettings(
    prefs: SharedPreferences, soundOn: MutableState<Boolean>, showRead: MutableState<Boolean>, pageSize: MutableState<Int>,
    autoArchive: MutableState<Boolean>, archiveDays: MutableState<Int>, message: MutableState<String?>, messageOk: MutableState<Boolean>,
) {
    // commit() rather than apply(), so the message can tell whether the settings were written.
    val ok = prefs.edit().putBoolean("sound_on", soundOn.value).putBoolean("show_read", showRead.value)
        .putInt("page_size", pageSize.value).putBoolean("auto_archive", autoArchive.value)
        .putInt("archive_days", archiveDays.value).commit()
    messageOk.value = ok
    message.value = if (ok) "تم حفظ الإعدادات" else "تعذر حفظ الإعدادات"
}
