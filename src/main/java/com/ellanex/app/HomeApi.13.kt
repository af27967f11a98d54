package com.ellanex.app

import java.net.URLEncoder
import java.util.Currency
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class HomeApi {

    companion object {
        @Volatile
        private var cachedUserCurrency: String? = null

        // in-memory cache of price lookups, keyed by "handle|currency"
        private val priceInfoCache = ConcurrentHashMap<String, PriceInfo>()
    }

    /** The device's currency code (e.g. AED, SAR, USD) from the default locale; "USD" if unavailable. */
    fun userCurrency(): String {
        // The locale is read once per process, so later locale changes are not seen. Two threads
        // racing here compute the same value.
        cachedUserCurrency?.let { return it }
        val code = try {
            // getInstance throws for locales without a supported country, which is why this falls
            // back to USD.
            Currency.getInstance(Locale.getDefault()).currencyCode
        } catch (e: Exception) {
            "USD"
        }
        cachedUserCurrency = code
        return code
    }

    /** "تبدأ من $100 / جلسة" — empty when there is no price. */
    fun formatPriceLine(price: Double, currency: String, symbol: String): String {
        if (price <= 0) return ""
        val n = Math.round(price).toString()
        val sym = symbol.ifEmpty { currency }
        // Only $, £ and € go before the number. For example 99.5 with symbol "SAR" gives "100
        // SAR".
        val amount = when (sym) {
            "$", "£", "€" -> "$sym$n"
            else -> "$n $sym"
        }
        return "تبدأ من $amount / جلسة"
    }

    /** Backward-compatible wrapper around specialistPriceInfo. */
    suspend fun specialistPrice(handleOrId: String, currency: String = "USD"): Triple<Double, Int, Int> =
        specialistPriceInfo(handleOrId, currency).let { Triple(it.price, it.priceEgp, it.minutes) }

    /**
     * Specialist price for a given currency from get_specialist_level.php.
     * Results with a positive price are cached per handle and currency.
     */
    suspend fun specialistPriceInfo(
        handleOrId: String,
        currency: String = userCurrency()
    ): PriceInfo {
        val h = handleOrId.trim()
        if (h.isEmpty()) return PriceInfo()
        // The key uses the trimmed handle, e.g. "abc|SAR".
        val cacheKey = "$h|$currency"
        priceInfoCache[cacheKey]?.let { return it }
        try {
            val level = get(
                "/app/Api/get_specialist_level.php?specialist=" +
                    URLEncoder.encode(h, "UTF-8") +
                    "&currency=" + URLEncoder.encode(currency, "UTF-8")
            )
            if (level.optStr("status") == "error") return PriceInfo(currency = currency)
            val price = level.optDouble("price", 0.0)
            val currencyCode = level.optStr("currency").ifEmpty { currency }
            val symbol = level.optStr("currency_symbol").ifEmpty { currency }
            // A missing, zero or negative session_minutes falls back to 50.
            val minutes = level.optInt("session_minutes", 50).takeIf { it > 0 } ?: 50
            val priceEgp = level.optInt("price_egp", 0)
            val found = PriceInfo(price, currencyCode, symbol, minutes, priceEgp)
            // Only positive prices are cached, so a zero price, an error status or a failed
            // request is fetched again on the next call.
            if (found.price > 0) priceInfoCache[cacheKey] = found
            return found
        } catch (_: Exception) {}
        return PriceInfo(currency = currency)
    }

    /** Raw roster row for a specialist, matched by handle or id. */
    suspend fun rosterRowFor(handleOrId: String): JSONObject? {
        val h = handleOrId.trim()
        if (h.isEmpty()) return null
        return try {
            // Only the rows returned for limit=100 are searched, so a specialist outside them
            // gives null.
            val data = get("/api/get_specialists.php?limit=100")
            // Either array key is accepted, and the first row matching handle or id wins.
            val arr = data.optJSONArray("data") ?: data.optJSONArray("specialists") ?: return null
            for (i in 0 until arr.length()) {
                val s = arr.optJSONObject(i) ?: continue
                if (s.optStr("handle") == h || s.optStr("id") == h) return s
            }
            null
        } catch (_: Exception) { null }
    }

    /** Human Arabic label for the raw `qualification` column; unknown values pass through. */
    fun qualificationLabel(raw: String): String {
        val s = raw.trim()
        // Matching ignores case, but unknown values come back trimmed in their original casing.
        val key = s.lowercase()
        if (key.isEmpty()) return ""
        return when (key) {
            "lisans" -> "ليسانس"
            "master" -> "ماجستير"
            "ba" -> "بكالوريوس"
            "ma" -> "ماجستير"
            "b.a" -> "بكالوريوس"
            "bsc" -> "بكالوريوس"
            "msc" -> "ماجستير"
            "phd" -> "دكتوراه"
            "b.sc" -> "بكالوريوس"
            "m.sc" -> "ماجستير"
            "ph.d" -> "دكتوراه"
            "ph.d." -> "دكتوراه"
            "licence" -> "ليسانس"
            "license" -> "ليسانس"
            "masters" -> "ماجستير"
            "doctorate" -> "دكتوراه"
            "diploma" -> "دبلوم"
            "bachelor" -> "بكالوريوس"
            else -> s
        }
    }

    /** Specialist specialization, matched by internal id or handle. */
    suspend fun specializationFor(specId: String, handle: String): String {
        if (specId.isEmpty() && handle.isEmpty()) return ""
        return try {
            val data = get("/api/get_specialists.php?limit=100")
            val arr = data.optJSONArray("data") ?: data.optJSONArray("specialists") ?: return ""
            for (i in 0 until arr.length()) {
                val s = arr.optJSONObject(i) ?: continue
                // An empty specId or handle is never compared, so it cannot match rows whose id or
                // handle is empty.
                if ((specId.isNotEmpty() && s.optStr("id") == specId) ||
                    (handle.isNotEmpty() && s.optStr("handle") == handle)
                ) return s.optStr("specialization")
            }
            ""
        } catch (_: Exception) { "" }
    }

    /**
     * Specialist's live average rating from the backend ratings ledger
     * (`rating`/`stars`/`score` per row, whatever the key). Returns
     * (average, count); (0.0, 0) when there's no data.
     */
    suspend fun specialistRatingAvg(specId: String): Pair<Double, Int> {
        return try {
            val json = get("/api/get_specialist_ratings.php?specialist=" +
                URLEncoder.encode(specId, "UTF-8"))
            val arr = json.optJSONArray("ratings") ?: return Pair(0.0, 0)
            var sum = 0.0
            var n = 0
            for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                // Key priority is rating, then stars, then score. A value that is not numeric
                // gives NaN and is skipped, e.g. [4, "x", 5] gives (4.5, 2).
                val s = when {
                    r.has("rating") -> r.optDouble("rating", Double.NaN)
                    r.has("stars")  -> r.optDouble("stars", Double.NaN)
                    r.has("score")  -> r.optDouble("score", Double.NaN)
                    else            -> Double.NaN
                }
                if (!s.isNaN()) { sum += s; n++ }
            }
            // A zero count returns (0.0, 0) instead of dividing by zero.
            if (n == 0) Pair(0.0, 0) else Pair(sum / n, n)
        } catch (_: Exception) { Pair(0.0, 0) }
    }

}
