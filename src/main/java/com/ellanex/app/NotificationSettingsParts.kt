package com.ellanex.app

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Parts that only the notification settings' pieces call; until their issue each shows its name.

@Composable
fun SectionTitle(title: String) {
    Text("SectionTitle")
}

@Composable
fun NotifToggle(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    Text("NotifToggle")
}

fun saveNotificationSettings(
    prefs: SharedPreferences, soundOn: MutableState<Boolean>, showRead: MutableState<Boolean>, pageSize: MutableState<Int>,
    autoArchive: MutableState<Boolean>, archiveDays: MutableState<Int>, message: MutableState<String?>, messageOk: MutableState<Boolean>,
): Unit = TODO("saveNotificationSettings")
