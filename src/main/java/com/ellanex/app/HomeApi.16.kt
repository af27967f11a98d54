package com.ellanex.app

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// This file shows one part of the HomeApi object: the suspend calls that load a specialist's
// level, settings, ratings and booking days.
// Members used here but declared in other parts:
//   private fun JSONObject.optStr(key: String): String
//   private fun JSONArray.optStr(index: Int): String
//   suspend fun get(path: String): JSONObject
//   class BookingDay
//   class RatingsPage
//   class SpecialistLevel
//   class SpecialistRating
//   class SpecialistSettings
object HomeApi {

    /**
     * Level summary and session price of a specialist, read from
     * `get_specialist_level.php`.
     */
    suspend fun specialistLevel(specialistId: String, currency: String?): SpecialistLevel {
        // A blank id returns the defaults without sending a request. The same applies to the other
        // calls in this object.
        if (specialistId.trim().isEmpty()) {
            return SpecialistLevel()
        }
        return try {
            val path = "/app/Api/get_specialist_level.php" +
                "?specialist=" + URLEncoder.encode(specialistId.trim(), "UTF-8") +
                "&currency=" + URLEncoder.encode(currency, "UTF-8")
            val d = get(path)
            if (d.optStr("status") != "success") {
                SpecialistLevel()
            } else {
                SpecialistLevel(
                    d.optStr("role_label"),
                    d.optBoolean("is_trainee", false),
                    d.optInt("total_points", 0),
                    d.optInt("level", 1),
                    d.optInt("level_min", 0),
                    d.optInt("level_max", 99),
                    d.optInt("next_level_threshold", 100),
                    d.optDouble("price", 0.0),
                    d.optInt("price_egp", 0),
                    d.optStr("currency").ifEmpty { "GBP" },
                    d.optStr("currency_symbol").ifEmpty { "£" },
                    d.optInt("session_minutes", 50)
                )
            }
        } catch (_: Exception) {
            // Network, parse and encoding errors all end here. Callers get the same defaults as
            // for a "status" other than "success" and cannot tell the two apart.
            SpecialistLevel()
        }
    }

    /**
     * Profile-page block of the specialist's own settings (work hours,
     * breaks, week-offs, offline mode…). Mirrors get_specialist_settings.php.
     */
    suspend fun specialistSettings(userId: String): SpecialistSettings {
        if (userId.trim().isEmpty()) {
            return SpecialistSettings()
        }
        return try {
            val d = get("/app/Api/get_specialist_settings.php?user=" + URLEncoder.encode(userId.trim(), "UTF-8"))
            if (d.optStr("status") != "success") {
                SpecialistSettings()
            } else {
                val s = d.optJSONObject("settings")
                    ?: return SpecialistSettings()
                // breaks may arrive as a JSONArray or as JSON text; entries may be {start,end} objects,
                // strings like "12-13", numbers or [start, end] pairs
                val rawBrk = s.opt("breaks")
                val brkArr: JSONArray? = when (rawBrk) {
                    is JSONArray -> rawBrk
                    is String -> try { JSONArray(rawBrk) } catch (_: Exception) { null }
                    else -> null
                }
                // Each accepted shape is reduced to one string per break. Empty strings, such as a
                // blank entry in the list, are removed afterwards.
                val breaks = if (brkArr == null) emptyList() else {
                    (0 until brkArr.length()).mapNotNull { i ->
                        when (val v = brkArr.opt(i)) {
                            is JSONObject -> {
                                // Only the first two characters count as the hour, so "09:30"
                                // gives 9 and {start "09:00", end "13:00"} becomes "9-13". An
                                // entry is dropped unless both hours parse.
                                val startHour = v.optString("start").take(2).toIntOrNull()
                                val endHour = v.optString("end").take(2).toIntOrNull()
                                if (startHour != null && endHour != null) "$startHour-$endHour" else null
                            }
                            is String -> v
                            is Int, is Long, is Double -> v.toString()
                            is JSONArray -> if (v.length() == 2) "${v.optInt(0)}-${v.optInt(1)}" else null
                            else -> null
                        }
                    }.filter { it.isNotEmpty() }
                }
                // week_offs preferred; falls back to the single week_off
                val offsArr = s.optJSONArray("week_offs")
                val singleOff = s.optInt("week_off", -1)
                val weekOffs = mutableSetOf<Int>()
                // A present "week_offs" array wins even when it is empty, and "week_off" is then
                // ignored. The set removes repeated days.
                if (offsArr != null) for (i in 0 until offsArr.length()) weekOffs.add(offsArr.optInt(i))
                else if (singleOff != -1) weekOffs.add(singleOff)

                SpecialistSettings(
                    s.optStr("specializations"),
                    s.optStr("qualification"),
                    s.opt("years_experience").let {
                        // Only integer or string values are kept. Any other type, or a missing
                        // key, becomes "".
                        when (it) { is Int, is Long -> it.toString(); is String -> it; else -> "" }
                    },
                    s.optStr("languages"),
                    s.optStr("short_bio"),
                    s.optStr("clinic_address"),
                    s.optInt("work_start", 8),
                    s.optInt("work_end", 22),
                    breaks,
                    weekOffs,
                    s.optInt("session_duration", 50),
                    s.optStr("preferred_session_type").ifEmpty { "video" },
                    s.optInt("offline_booking_enabled", 0) == 1
                )
            }
        } catch (_: Exception) {
            SpecialistSettings()
        }
    }

    /**
     * One page of a specialist's reviews with the total count.
     * Mirrors get_specialist_ratings.php.
     */
    suspend fun specialistRatings(specialistId: String, limit: Int = 20, offset: Int = 0): RatingsPage {
        if (specialistId.trim().isEmpty()) return RatingsPage()
        return try {
            val path = "/app/Api/get_specialist_ratings.php" +
                "?specialist=" + URLEncoder.encode(specialistId.trim(), "UTF-8") +
                "&limit=$limit&offset=$offset"
            val d = get(path)
            if (d.optStr("status") != "success") return RatingsPage()
            // Without a "ratings" array the page still carries the server's total, with no items.
            val arr = d.optJSONArray("ratings") ?: return RatingsPage(d.optInt("total", 0))
            val list = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                SpecialistRating(
                    o.optStr("id"),
                    o.optStr("user_name"),
                    o.optStr("user_pic"),
                    o.optInt("rating", 0),
                    o.optStr("comment"),
                    o.optStr("created_at")
                )
            }
            // When "total" is absent, the number of parsed ratings stands in for it. Entries that
            // are not objects are skipped and not counted.
            RatingsPage(d.optInt("total", list.size), list)
        } catch (_: Exception) {
            RatingsPage()
        }
    }

    /**
     * Returns the selected, pending, confirmed and completed booking days of the
     * given specialist within `month`, as a map "YYYY-MM-DD" → day with its booked hours.
     */
    suspend fun bookingDays(specialistId: String, month: String): Map<String, BookingDay> {
        if (specialistId.trim().isEmpty()) return emptyMap()
        return try {
            val path = "/api/get_bookings.php" +
                "?specialist=" + URLEncoder.encode(specialistId.trim(), "UTF-8") +
                "&month=" + URLEncoder.encode(month, "UTF-8")
            val d = get(path)
            // A logged-out session gives an empty map, just like any other non-success status.
            if (d.optStr("status") == "not_logged_in") return emptyMap()
            if (d.optStr("status") != "success") return emptyMap()
            // The list is read from "bookings", or from "data" when "bookings" is absent.
            val arr = d.optJSONArray("bookings") ?: d.optJSONArray("data") ?: return emptyMap()
            val out = LinkedHashMap<String, BookingDay>()
            for (i in 0 until arr.length()) {
                val raw = arr.optJSONObject(i) ?: continue
                val st = raw.optStr("status")
                // Rows with any other status are left out of the calendar.
                if (st !in listOf("selected", "pending", "confirmed", "completed")) continue
                // A timestamp is cut to its ten-character date prefix. Shorter values cannot form
                // a key and are skipped.
                val date = raw.optStr("date").take(10)
                if (date.length != 10) continue
                // Several rows on one date merge into one entry. The first row's status is kept,
                // and later rows only add their hour. The LinkedHashMap keeps the server's order
                // of dates.
                val existing = out[date] ?: BookingDay(date, st)
                out[date] = existing.copy(hours = existing.hours + raw.optInt("hour", -1))
            }
            out
        } catch (_: Exception) {
            emptyMap()
        }
    }

}
