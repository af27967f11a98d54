/*
 * Fetches the specialist dashboard endpoint and maps its JSON into a SpecialistDashboardData. On a
 * success status it reads the "stats" and "revenue" objects, three arrays (upcoming, today and
 * transactions) and top-level balance, trainee and supervisor fields, then takes the role from
 * HomeApi.me(). On any other status, or on an exception anywhere in the success path, it returns a
 * default instance with only the role filled in. That role comes from a separately guarded me()
 * call that falls back to "specialist".
 */
package com.ellanex.app

/**
 * يجلب لوحة تحكم الأخصائي من get_specialist_dashboard.php.
 * عند فشل الطلب يُرجَع الدور من me() والباقي بالقيم الافتراضية.
 */
suspend fun loadSpecialistDashboard(): HomeApi.SpecialistDashboardData = try {
    // A failure in this request or in reading its response jumps to the outer catch.
    val root = HomeApi.get("/api/get_specialist_dashboard.php")
    // A missing or different status value, for example "error", takes the else branch.
    if (HomeApi.optStr(root, "status") == "success") {
        // A success with no "data" object returns all defaults without calling me(), so role
        // keeps its default.
        val data = root.optJSONObject("data") ?: return HomeApi.SpecialistDashboardData()
        val stats = data.optJSONObject("stats")
        val revenue = data.optJSONObject("revenue")
        val upcomingArr = data.optJSONArray("upcoming")
        // A missing "upcoming" array leaves the list empty. An element that is not a JSON object
        // makes getJSONObject throw, which discards the whole parse.
        val upcoming = buildList {
            if (upcomingArr != null) for (j in 0 until upcomingArr.length()) {
                // optInt gives booking_hour 0 when the key is absent or not numeric.
                val o = upcomingArr.getJSONObject(j)
                add(
                    HomeApi.SpecialistBookingItem(
                        id = o.optString("id"),
                        bookingDate = o.optString("booking_date"),
                        bookingHour = o.optInt("booking_hour"),
                        status = o.optString("status"),
                        sessionType = o.optString("session_type"),
                        clientName = o.optString("client_name"),
                        clientPic = o.optString("client_pic")
                    )
                )
            }
        }
        // Same mapping as upcoming, but over the "today" array.
        val todayArr = data.optJSONArray("today")
        val today = buildList {
            if (todayArr != null) for (j in 0 until todayArr.length()) {
                val o = todayArr.getJSONObject(j)
                add(
                    HomeApi.SpecialistBookingItem(
                        id = o.optString("id"),
                        bookingDate = o.optString("booking_date"),
                        bookingHour = o.optInt("booking_hour"),
                        status = o.optString("status"),
                        sessionType = o.optString("session_type"),
                        clientName = o.optString("client_name"),
                        clientPic = o.optString("client_pic")
                    )
                )
            }
        }
        // Amounts default to 0.0. An empty parsed list here, as for upcoming and today, is later
        // replaced by the matching list of a fresh default SpecialistDashboardData, so an empty
        // array from the server does not produce an empty field. traineeHoursTotal likewise
        // defaults to 100 rather than 0.
        val txArr = data.optJSONArray("transactions")
        val transactions = buildList {
            if (txArr != null) for (j in 0 until txArr.length()) {
                val o = txArr.getJSONObject(j)
                add(
                    HomeApi.DashboardTransactionItem(
                        id = o.optString("id"),
                        totalAmount = o.optDouble("total_amount", 0.0),
                        netAmount = o.optDouble("net_amount", 0.0),
                        status = o.optString("status"),
                        createdAt = o.optString("created_at"),
                        type = o.optString("type")
                    )
                )
            }
        }
        // me() runs only after a success status, and if it throws, the outer catch discards
        // everything parsed here and returns defaults. An empty role becomes "specialist" and is
        // stored as role.
        val role = HomeApi.me().role.ifEmpty { "specialist" }
        // Each field falls back to zero or empty when its parent object or key is missing, e.g. no
        // "stats" gives completedSessions 0.
        HomeApi.SpecialistDashboardData(
            totalRevenue = revenue?.optDouble("total", 0.0) ?: 0.0,
            completedSessions = stats?.optInt("completed_sessions", 0) ?: 0,
            pendingSessions = stats?.optInt("pending_sessions", 0) ?: 0,
            avgRating = stats?.optDouble("avg_rating", 0.0) ?: 0.0,
            ratingCount = stats?.optInt("rating_count", 0) ?: 0,
            availableBalance = data.optDouble("available_balance", 0.0),
            role = role,
            traineeHoursCompleted = data.optInt("trainee_hours_completed", 0),
            traineeHoursTotal = data.optInt("trainee_hours_total", 100),
            supervisorName = data.optString("supervisor_name"),
            supervisorHandle = data.optString("supervisor_handle"),
            supervisorAvatar = data.optString("supervisor_avatar"),
            upcoming = upcoming.ifEmpty { HomeApi.SpecialistDashboardData().upcoming },
            today = today.ifEmpty { HomeApi.SpecialistDashboardData().today },
            transactions = transactions.ifEmpty { HomeApi.SpecialistDashboardData().transactions }
        )
    } else {
        // A failing me() call or an empty role both give "specialist", so this branch cannot throw
        // from me().
        val role = try { HomeApi.me().role.ifEmpty { "specialist" } } catch (_: Exception) { "specialist" }
        HomeApi.SpecialistDashboardData(role = role)
    }
} catch (_: Exception) {
    // Reached also when me() throws inside the success branch, so me() can be called twice in one
    // run of this function.
    val role = try { HomeApi.me().role.ifEmpty { "specialist" } } catch (_: Exception) { "specialist" }
    HomeApi.SpecialistDashboardData(role = role)
}
