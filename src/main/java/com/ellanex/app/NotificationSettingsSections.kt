/*
 * Renders the sound-and-alerts part of the notification settings screen, using state holders owned
 * by the caller. Flipping the sound toggle stores the new value in soundOn and then saves through
 * saveNotificationSettings, which receives every shared state. That save therefore also writes the
 * current values of the other settings. The browser push toggle is fixed off and disabled, with an
 * explanatory note beneath it.
 */
package com.ellanex.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** أقسام شاشة إعدادات الإشعارات. */

/** قسم: الصوت والتنبيهات. */
@Composable
fun NotificationSettingsSections(
    prefs: SharedPreferences,
    soundOn: MutableState<Boolean>, showRead: MutableState<Boolean>, pageSize: MutableState<Int>,
    autoArchive: MutableState<Boolean>, archiveDays: MutableState<Int>,
    message: MutableState<String?>, messageOk: MutableState<Boolean>,
) {
    SectionTitle("الصوت والتنبيهات")
    // مفتاح الصوت يحفظ الإعدادات تلقائياً عند تغيّره
    val saveNow = remember(prefs) { { on: Boolean ->
        soundOn.value = on
        // soundOn is updated before this call so the saved snapshot already holds the new sound
        // value.
        saveNotificationSettings(prefs, soundOn, showRead, pageSize,
            autoArchive, archiveDays, message, messageOk) } }
    NotifToggle("تفعيل صوت الإشعارات", "تشغيل صوت عند وصول إشعار جديد",
        soundOn.value, saveNow)
    Column {
        // مفتاح "إشعارات المتصفح" معطّل ولا يغيّر شيئاً
        val onPushChange = remember { { _: Boolean -> } }
        NotifToggle("إشعارات المتصفح (Push)", "تلقي إشعارات حتى عند إغلاق الموقع",
            false, onPushChange, enabled = false)
        Text("غير متاح داخل التطبيق: إشعارات المتصفح تعمل على موقع وعيك فقط. الإشعارات الفورية تحتاج خدمة إشعارات أندرويد (FCM) غير مهيأة على السيرفر حالياً.",
            color = ellanexTextSecondary, fontSize = 11.5.sp, textAlign = TextAlign.Right,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
    }
}
