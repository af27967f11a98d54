/*
 * Shows a row of five icon chips for a user profile (email, WhatsApp, age, gender, address). Each
 * chip's click handler fills an info modal through four setter callbacks: title, value, action
 * label and an optional action. The profile is read through profile() each time a handler or
 * action runs, so remembered handlers still see the current data. The email and WhatsApp handlers
 * only fill the modal when the field is non-empty; otherwise they show a toast.
 */
package com.ellanex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/**
 * Every handler that fills the modal calls all four setters, so each one overwrites the previous
 * chip's label and action. Age and gender pass null for both.
 */
class ProfileInfoItemContent(
    private val context: Context,
    private val clipboardManager: ClipboardManager,
    private val profile: () -> HomeApi.UserEnhancedProfile,
    private val infoModalTitle: (String?) -> Unit,
    private val infoModalValue: (String) -> Unit,
    private val infoModalActionText: (String?) -> Unit,
    private val infoModalAction: ((() -> Unit)?) -> Unit
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function, for example
     * ProfileInfoItemContent(...)().
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .offset(y = (-25).dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keyed on context only, the lambda is rebuilt just when context changes. The email is
            // read at click time rather than captured here.
            val onEmailClick = remember(context) {
                {
                    if (profile().email.isNotEmpty()) {
                        infoModalTitle("البريد الإلكتروني")
                        infoModalValue(profile().email)
                        infoModalActionText("إرسال رسالة")
                        infoModalAction {
                            val intent =
                                Intent(Intent.ACTION_SENDTO).apply { data = Uri.parse("mailto:${profile().email}") }
                            context.startActivity(intent)
                        }
                    } else {
                        // On an empty email the modal setters are not called, so the modal keeps
                        // whatever it last showed.
                        Toast.makeText(context, "البريد غير متوفر", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            InfoIconChip(Icons.Default.Email, "البريد", onEmailClick)


            val onChatClick = remember(context) {
                {
                    if (profile().whatsapp.isNotEmpty()) {
                        infoModalTitle("رقم الواتساب")
                        infoModalValue(profile().whatsapp)
                        infoModalActionText("فتح محادثة واتساب")
                        infoModalAction {
                            // wa.me links take the number as digits only
                            val cleanNum = profile().whatsapp.filter { it.isDigit() }
                            val intent =
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://wa.me/$cleanNum")
                                )
                            context.startActivity(intent)
                        }
                    } else {
                        Toast.makeText(context, "الواتساب غير متوفر", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            InfoIconChip(Icons.Default.Chat, "واتساب", onChatClick)

            // With no keys, this lambda is created once for this position in the composition and
            // reused across recompositions.
            val onAgeClick = remember {
                {
                    infoModalTitle("العمر")
                    // An age of "25" is shown as 25 followed by a space and the years label. An
                    // empty age shows the not-specified label.
                    infoModalValue(if (profile().age.isNotEmpty()) "${profile().age} سنة" else "غير محدد")
                    infoModalActionText(null)
                    infoModalAction(null)
                }
            }
            InfoIconChip(Icons.Default.Cake, "العمر", onAgeClick)

            val onGenderClick = remember {
                {
                    infoModalTitle("الجنس")
                    val gender = profile().gender
                    infoModalValue(
                        when (gender) {
                            "male" -> "ذكر"
                            "female" -> "أنثى"
                            else -> "غير محدد"
                        }
                    )
                    infoModalActionText(null)
                    infoModalAction(null)
                }
            }
            InfoIconChip(Icons.Default.Person, "الجنس", onGenderClick)
            val onAddressClick = remember(clipboardManager, context) {
                {
                    infoModalTitle("العنوان")
                    val address = profile().address
                    // Empty shows a placeholder label and no copy action, so the clipboard is kept.
                    infoModalValue(address.ifEmpty { "غير محدد" })
                    infoModalActionText(if (address.isEmpty()) null else "نسخ العنوان")
                    infoModalAction(if (address.isEmpty()) null else {
                        {
                            // The address is read again when copying, so the copied text is the
                            // current profile address, not the one captured above.
                            clipboardManager.setText(AnnotatedString(profile().address))
                            Toast.makeText(context, "تم نسخ العنوان", Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }
            InfoIconChip(Icons.Default.LocationOn, "العنوان", onAddressClick)
        }
    }
}
