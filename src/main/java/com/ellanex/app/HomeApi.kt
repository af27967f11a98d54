package com.ellanex.app

import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object HomeApi {

    private const val BASE = "https://api.example"

    @Volatile private var cachedUserCurrency: String? = null
    @Volatile private var cachedUserId: Int = 0
    @Volatile private var chatConversationMemory: List<Conversation>? = null
    @Volatile private var csrfToken: String? = null
    @Volatile private var lastChatQuota: ChatQuota? = null
    private val chatDrafts = ConcurrentHashMap<Int, String>()
    @Volatile private var cachedUserRole = ""
    @Volatile private var cachedUserHandle = ""
    private val chatUnread = ConcurrentHashMap<Int, Int>()
    private val chatMessageMemory = ConcurrentHashMap<Int, List<ChatMessage>>()
    private val priceCache = ConcurrentHashMap<String, Double>()
    private val priceInfoCache = ConcurrentHashMap<String, PriceInfo>()

    // optString variants that turn the literal "null" into an empty string.
    private fun JSONObject.optStr(key: String): String =
        optString(key).let { if (it == "null") "" else it }
    private fun JSONArray.optStr(i: Int): String =
        optString(i).let { if (it == "null") "" else it }

    // ── HTTP helpers ───────────────────────────────────────────────
    suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        // Network and JSON parse errors are not caught here, so they reach the caller. The paged
        // list calls below turn them into an empty list, while home() lets them through.
        JSONObject(URL(BASE + path).readText())
    }

    // ── Screen data ────────────────────────────────────────────────
    @Volatile private var toolsCache: List<CatalogTool>? = null

    suspend fun home(): HomeData {
        val d = get("/api/mobile_home.php").getJSONObject("data")
        // Banner is optional: show nothing when it is missing or disabled.
        val bannerJson = d.optJSONObject("banner")?.takeIf { it.optBoolean("enabled") }
        val banner = bannerJson?.let { Banner(it.optStr("code"), it.optStr("title"), it.optStr("subtitle")) }
        // hero and noor are required. getJSONObject throws if either is missing, which fails the
        // whole screen, unlike banner and sections.
        val hero = d.getJSONObject("hero")
        val noor = d.getJSONObject("noor")
        var stats: HomeStats? = null
        var whyTitle = ""; var whyItems: List<String> = emptyList(); var whyClosing = ""
        var showcase: List<ToolItem> = emptyList(); var showcaseTitle = ""
        var spTitle = ""
        var trust: List<TrustItem> = emptyList()
        var postsTitle = ""
        var steps: List<StepItem> = emptyList(); var stepsTitle = ""
        var gridTitle = ""
        // With no sections array, every section field keeps its empty default and the screen still
        // renders hero and noor.
        val sections = d.optJSONArray("sections") ?: return HomeData(banner,
            Hero(hero.optStr("title"), hero.optStr("subtitle"), hero.optStr("cta")),
            Noor(noor.optStr("title"), noor.optStr("subtitle"), noor.optBoolean("online")),
            stats, whyTitle, whyItems, whyClosing, showcaseTitle, showcase, spTitle, trust,
            postsTitle, stepsTitle, steps, gridTitle)
        // Sections are applied in array order. A repeated type overwrites the earlier one, and
        // unknown types are skipped.
        for (i in 0 until sections.length()) {
            val s = sections.getJSONObject(i)
            when (s.optStr("type")) {
                "stats" -> {
                    // If a stats section lacks its "stats" object, getJSONObject throws out of
                    // home().
                    val st = s.getJSONObject("stats")
                    val labels = s.optJSONObject("labels")
                    val lm = mutableMapOf<String, String>()
                    // Every label key is copied as sent, so labels for counters this app does not
                    // show are kept too.
                    if (labels != null) for (k in labels.keys()) lm[k] = labels.optStr(k)
                    stats = HomeStats(st.optInt("users"), st.optInt("specialists"),
                        st.optInt("sessions"), st.optInt("scales"), lm)
                }
                "tools_showcase" -> {
                    showcaseTitle = s.optStr("title")
                    val arr = s.optJSONArray("items"); val list = mutableListOf<ToolItem>()
                    if (arr != null) for (j in 0 until arr.length()) {
                        val t = arr.getJSONObject(j)
                        list.add(ToolItem(t.optStr("id"), t.optStr("title"), t.optStr("desc"),
                            t.optStr("category"), t.optStr("color")))
                    }
                    showcase = list
                }
                "specialists" -> spTitle = s.optStr("title")
                "why" -> {
                    whyTitle = s.optStr("title")
                    val arr = s.optJSONArray("items")
                    // Each entry goes through optStr, so a non-string item becomes its string form
                    // and a JSON null becomes "".
                    whyItems = if (arr == null) emptyList() else (0 until arr.length()).map { arr.optStr(it) }
                    whyClosing = s.optStr("closing")
                }
                "trust" -> {
                    val arr = s.optJSONArray("items"); val list = mutableListOf<TrustItem>()
                    if (arr != null) for (j in 0 until arr.length()) {
                        val t = arr.getJSONObject(j)
                        list.add(TrustItem(t.optStr("title"), t.optStr("desc")))
                    }
                    trust = list
                }
                "posts" -> postsTitle = s.optStr("title")
                "steps" -> {
                    stepsTitle = s.optStr("title")
                    val arr = s.optJSONArray("items"); val list = mutableListOf<StepItem>()
                    if (arr != null) for (j in 0 until arr.length()) {
                        val t = arr.getJSONObject(j)
                        list.add(StepItem(t.optStr("title"), t.optStr("desc")))
                    }
                    steps = list
                }
                "tools_grid" -> gridTitle = s.optStr("title")
            }
        }
        return HomeData(banner,
            Hero(hero.optStr("title"), hero.optStr("subtitle"), hero.optStr("cta")),
            Noor(noor.optStr("title"), noor.optStr("subtitle"), noor.optBoolean("online")),
            stats, whyTitle, whyItems, whyClosing, showcaseTitle, showcase,
            spTitle, trust, postsTitle, stepsTitle, steps, gridTitle)
    }

    /**
     * Only the first page, with no filters.
     */
    suspend fun specialists(limit: Int = 8): List<SpecialistItem> = specialistsPaged(limit, 0)

    suspend fun specialistsPaged(limit: Int = 20, offset: Int = 0, filter: SpecFilter = SpecFilter()): List<SpecialistItem> {
        // Any failure returns an empty list, which looks the same as having no matches.
        return try {
            var url = "/api/get_specialists.php?limit=$limit&offset=$offset"
            if (filter.specialization.isNotBlank()) url += "&specialization=" + URLEncoder.encode(filter.specialization, "UTF-8")
            // A minRating of 0 or less sends no rating filter.
            if (filter.minRating > 0) url += "&min_rating=" + filter.minRating
            if (filter.priceRange.isNotBlank()) url += "&price_range=" + URLEncoder.encode(filter.priceRange, "UTF-8")
            // "any" is treated like blank and sends no gender filter.
            if (filter.genderMode.isNotBlank() && filter.genderMode != "any") url += "&gender_mode=${filter.genderMode}"
            if (filter.instant) url += "&instant=1"
            parseSpecialistList(get(url))
        } catch (e: Exception) { emptyList() }
    }

    // Trainee list, optionally narrowed by a search term and a minimum level.
    suspend fun traineesPaged(limit: Int = 50, offset: Int = 0, search: String = "", minLevel: Int = 1): List<SpecialistItem> {
        return try {
            // min_level is always sent, so the default of 1 applies even with no search. For the
            // third page at limit 50, offset is 100.
            var url = "/api/get_trainees.php?limit=$limit&offset=$offset&min_level=$minLevel"
            if (search.isNotBlank()) url += "&search=" + URLEncoder.encode(search, "UTF-8")
            parseSpecialistList(get(url))
        } catch (e: Exception) { emptyList() }
    }

}
