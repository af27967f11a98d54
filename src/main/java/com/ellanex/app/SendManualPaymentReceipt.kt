/*
 * Uploads the chosen receipt image for an order and reports the result through Compose state
 * holders. isSubmitting stays raised for the attempt, errorMessage receives any failure text, and
 * successDone is set only on acceptance.
 */
package com.ellanex.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun sendManualPaymentReceipt(
    context: Context,
    orderId: String,
    specialistId: String,
    phone: String,
    isSubmitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    receiptUri: MutableState<Uri?>,
    contactWhatsapp: MutableState<String>,
    receiptFileName: MutableState<String?>,
    successDone: MutableState<Boolean>,
) {
    isSubmitting.value = true
    errorMessage.value = null
    try {
        // receiptUri must be set before calling. A null value throws, and the catch turns it into
        // an error message.
        val bytes = readBytesFromUri(context, receiptUri.value!!)
        if (bytes != null && bytes.isNotEmpty()) {
            val whatsapp = contactWhatsapp.value.trim().ifEmpty { phone }
            val name = receiptFileName.value ?: "receipt.jpg"
            val (ok, msg) = HomeApi.submitManualPayment(
                orderId,
                specialistId,
                phone,
                whatsapp,
                bytes,
                name,
                "image/jpeg",
            )
            if (ok) successDone.value = true
            else errorMessage.value = msg
        } else {
            errorMessage.value = "تعذر قراءة ملف الصورة"
        }
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "فشل إرسال الإيصال"
    }
    // This line runs after either branch and after any caught exception, so the flag clears on
    // every handled outcome.
    isSubmitting.value = false
}
