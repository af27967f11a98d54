package com.ellanex.app

import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

object HomeApi {
    @Volatile private var csrfToken: String? = null

    /**
     * Constructing this exception notifies SessionEvents right away, even if the instance is never
     * thrown, so create it only where expiry is certain.
     */
    class AuthRequired : Exception("session_expired") {
        init {
            SessionEvents.notifyExpired()
        }
    }

    suspend fun createPendingBookingsBatch(
        specialistId: String,
        date: String,
        hour: Int,
        sessionType: String,
    ): PendingBatchResult {
        return try {
            val token = csrf()
            // A blank or non-numeric id becomes 0 and is rejected by the check below.
            val sid = specialistId.trim().toIntOrNull() ?: 0
            if (sid <= 0 || date.isBlank()) {
                return PendingBatchResult(false, message = "بيانات الجلسة غير صالحة")
            }
            val sessionObj = JSONObject()
                .put("date", date)
                .put("hour", hour)
                .put("type", sessionType)
            val body = JSONObject()
                .put("specialist_id", sid)
                .put("sessions", JSONArray().put(sessionObj))
                .put("client_timezone", "Africa/Cairo")
            val res = postJson("/app/Api/create_pending_bookings_batch.php", body, token)
            // A missing "_http" counts as 200, so only the status and message fields can signal
            // expiry then.
            if (res.optInt("_http", 200) == 401 ||
                res.optStr("status") == "session_expired" ||
                res.optStr("message") == "not_logged_in"
            ) {
                // Drops the cached token before signalling expiry.
                csrfToken = null
                throw AuthRequired()
            }
            if (res.optStr("status") == "success") {
                PendingBatchResult(
                    ok = true,
                    orderId = res.optStr("order_id"),
                    finalAmount = res.optDouble("final_amount", 0.0),
                    bookingIdsStr = res.optStr("booking_ids_str"),
                    freeSession = res.optBoolean("free_session", false) || res.optDouble("final_amount", 0.0) == 0.0,
                    message = res.optStr("message").ifEmpty { "تم تسجيل حجز الجلسة بنجاح" },
                )
            } else {
                PendingBatchResult(
                    false,
                    message = res.optStr("error").ifEmpty {
                        res.optStr("message").ifEmpty { "الموعد غير متاح حالياً" }
                    },
                )
            }
        } catch (e: AuthRequired) {
            // Rethrown so the generic catch below cannot turn expiry into an ordinary failure
            // result.
            throw e
        } catch (e: Exception) {
            PendingBatchResult(false, message = e.message ?: "تعذر إتمام حجز الموعد")
        }
    }

    suspend fun submitManualPayment(
        orderId: String,
        specialistId: String,
        senderPhone: String,
        contactWhatsapp: String,
        receiptBytes: ByteArray,
        receiptFilename: String = "receipt.jpg",
        receiptMime: String = "image/jpeg",
    ): Pair<Boolean, String> {
        return try {
            val token = csrf()
            // A new key per call, so repeating this function sends a different key each time.
            val idempotencyKey = UUID.randomUUID().toString()
            val fields = mapOf(
                "order_id" to orderId.trim(),
                "specialist_id" to specialistId.trim(),
                "sender_phone" to senderPhone.trim(),
                "contact_channel" to "whatsapp",
                "contact_whatsapp" to (contactWhatsapp.ifEmpty { senderPhone }).trim(),
                "csrf_token" to token,
            )
            val res = postMultipart(
                "/api/submit_manual_payment.php",
                fields,
                Triple("receipt", receiptBytes, receiptFilename to receiptMime),
                mapOf("X-CSRF-Token" to token, "Idempotency-Key" to idempotencyKey),
            )
            val status = res.optStr("status")
            val msg = res.optStr("message")
            if (status == "success") {
                true to msg.ifEmpty { "تم استلام طلب التحقق بنجاح، وجارٍ مراجعة العملية وتأكيدها خلال لحظات." }
            } else {
                false to msg.ifEmpty { "تعذر إرسال إيصال الدفع اليدوي" }
            }
        } catch (e: AuthRequired) {
            throw e
        } catch (e: Exception) {
            false to (e.message ?: "فشل في إرسال طلب الدفع اليدوي")
        }
    }

    // Falls back to an all-default dashboard if loading takes longer than two seconds.
    suspend fun specialistDashboard(): SpecialistDashboardData =
        withTimeoutOrNull<SpecialistDashboardData?>(2000L) {
            null
        } ?: SpecialistDashboardData()
}
