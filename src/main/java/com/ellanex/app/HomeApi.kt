/*
 * Wraps the app's server endpoints in one Kotlin object. Each suspend method builds a path or
 * body, sends it through get(), postJson(), postForm() or postMultipart(), and maps the JSON reply
 * into the data classes declared at the bottom. Requests run on Dispatchers.IO and throw on
 * transport or parse errors; most screen-facing methods catch those and return an empty list, a
 * default object or false instead. Writes that need a CSRF token get it from csrf(), which caches
 * it in csrfToken until an auth failure or a rejected token clears it. Constructing AuthRequired
 * fires the session-expired event. The object also keeps process-wide state shared between calls:
 * the user id, role and handle cached by me(), chat drafts, unread tallies, conversation and
 * message caches, the tool catalogue and two price caches.
 */
package com.ellanex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Currency
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * HomeApi — API layer for the mobile home screen.
 */
object HomeApi {

    // The system property ellanex.base points the app at another server (a local backend, say).
    val BASE = System.getProperty("ellanex.base") ?: if (BuildConfig.DEBUG) "http://10.0.2.2:8000" else "https://app.example"

    // optString variants that turn the literal "null" into an empty string.
    private fun JSONObject.optStr(key: String): String =
        optString(key).let { if (it == "null") "" else it }
    /**
     * Arrays follow the same null-to-empty rule. An index past the end also yields the empty
     * string, so callers can loop up to length() without further checks.
     */
    private fun JSONArray.optStr(i: Int): String =
        optString(i).let { if (it == "null") "" else it }

    // ── HTTP helpers ───────────────────────────────────────────────
    suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        // Network and JSON parse errors are not caught here, so they reach the caller. The paged
        // list calls below turn them into an empty list; home(), postsPaged and specialistsPaged let them through.
        JSONObject(URL(BASE + path).readText())
    }

    // The public two-argument form of optStr, for callers outside this object.
    @JvmName("optStrOf") fun optStr(o: JSONObject, key: String): String = o.optStr(key)

    // Blocking POSTs, run by their callers on IO. The reply's HTTP status goes into it as _http,
    // and an error status is read like any reply rather than thrown.
    private fun postBytes(
        path: String,
        contentType: String,
        body: ByteArray,
        headers: Map<String, String>,
        onProgress: ((Int) -> Unit)? = null
    ): JSONObject {
        // Each call opens one connection and closes it in the finally block, whatever the outcome.
        // Nothing in this method retries a failed send.
        val c = URL(BASE + path).openConnection() as HttpURLConnection
        try {
            // The connect timeout is 15 s and the read timeout is 30 s. A timeout surfaces as an
            // IOException to the caller, not as a reply carrying _http.
            c.requestMethod = "POST"; c.connectTimeout = 15000; c.readTimeout = 30000
            c.doOutput = true
            c.setRequestProperty("Content-Type", contentType)
            // Caller headers are applied after Content-Type, so a header map that also names
            // Content-Type replaces it.
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            // Fixed-length mode announces Content-Length up front and streams the bytes instead of
            // buffering them in the connection. That lets the progress callback below follow the
            // actual upload.
            c.setFixedLengthStreamingMode(body.size)
            c.outputStream.use { os ->
                var sent = 0
                // The body is written in chunks of at most 8192 bytes, and progress is the integer
                // percentage written so far. For a 20000-byte body the callback sees 40, 81 and
                // then 100. An empty body writes nothing and never calls the callback.
                while (sent < body.size) {
                    val n = minOf(8192, body.size - sent)
                    os.write(body, sent, n); sent += n
                    // The callback runs on the writing thread, so an exception thrown from it
                    // aborts the upload. uploadChatMedia relies on this to stop a cancelled send.
                    onProgress?.invoke(sent * 100 / body.size)
                }
            }
            // Reading responseCode waits for the status line. An HTTP error status comes back here
            // as a number and is not thrown.
            val code = c.responseCode
            // For status 400 and above the body comes from errorStream, which can be null. A
            // missing stream reads as an empty string.
            val text = (if (code >= 400) c.errorStream else c.inputStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A body that is not a JSON object (empty, HTML or an array) becomes an empty
            // JSONObject, so callers still receive _http.
            val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            // _http is written into the reply object itself, so a server key with the same name is
            // overwritten.
            return json.put("_http", code)
        } finally { c.disconnect() }
    }

    // The third argument is the CSRF token, sent as a header when there is one.
    private fun postJsonOnIo(path: String, token: String?, body: JSONObject): JSONObject =
        postBytes(path, "application/json; charset=utf-8", body.toString().toByteArray(),
            token?.let { mapOf("X-CSRF-Token" to it) } ?: emptyMap())

    /**
     * Keys and values are URL-encoded as UTF-8, so {"q":"a b&c"} is sent as q=a+b%26c. Entries
     * keep the map's iteration order, joined with &.
     */
    private fun postFormBody(path: String, params: Map<String, String>, headers: Map<String, String>): JSONObject =
        postBytes(path, "application/x-www-form-urlencoded; charset=utf-8",
            params.entries.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
                .toByteArray(), headers)

    // Multipart with the text fields and at most one file part: (field, bytes, (filename, mime)).
    private fun postMultipartRequest(
        path: String,
        headers: Map<String, String>,
        fields: Map<String, String>,
        file: Triple<String, ByteArray, Pair<String, String>>?,
        onProgress: ((Int) -> Unit)? = null
    ): JSONObject {
        // Each request gets its own random boundary: "----ellanex" followed by the 32 hex digits
        // of a UUID with its hyphens removed.
        val boundary = "----ellanex" + UUID.randomUUID().toString().replace("-", "")
        // The whole multipart body is assembled in memory before anything is sent, so the file
        // bytes exist both in the caller's array and in this buffer.
        val out = java.io.ByteArrayOutputStream()
        fun w(s: String) = out.write(s.toByteArray())
        // Each text field becomes its own part, headed by the boundary and a Content-Disposition
        // line naming the field.
        for ((k, v) in fields) w("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n")
        if (file != null) {
            // The file part carries the form field name, the file name and its own Content-Type,
            // followed by the raw bytes and a CRLF.
            w("--$boundary\r\nContent-Disposition: form-data; name=\"${file.first}\"; filename=\"${file.third.first}\"\r\n")
            w("Content-Type: ${file.third.second}\r\n\r\n"); out.write(file.second); w("\r\n")
        }
        // The final boundary ends with "--", which marks the end of the multipart body.
        w("--$boundary--\r\n")
        // Only this path forwards onProgress; postMultipart() below passes none.
        return postBytes(path, "multipart/form-data; boundary=$boundary", out.toByteArray(), headers, onProgress)
    }

    // Voice notes and files go to the chat endpoint as multipart; the reply is read like a send.
    private suspend fun uploadChatMedia(
        action: String, file: File, mime: String, convId: Int, replyToMessageId: Int, onProgress: (Int) -> Unit
    ): ChatSendResult = try {
        // convId is sent as a string form field. reply_to_message_id is added only for a positive
        // id, so 0 means the message is not a reply.
        val fields = mutableMapOf("action" to action, "convId" to convId.toString())
        if (replyToMessageId > 0) fields["reply_to_message_id"] = replyToMessageId.toString()
        // A cancelled upload stops between chunks instead of going on to the server.
        val job = kotlin.coroutines.coroutineContext[kotlinx.coroutines.Job]
        // csrf() runs first and may fetch a token. The whole file is then read into memory and
        // sent under field "file" with its own name. The progress lambda checks the coroutine's
        // Job between chunks and throws InterruptedIOException once the Job is no longer active;
        // the catch below turns that into a failed result.
        val j = postMultipartRequest("/api/v2/chat.php", mapOf("X-CSRF-Token" to csrf()), fields,
            Triple("file", file.readBytes(), file.name to mime)) { if (job?.isActive == false) throw java.io.InterruptedIOException("cancelled"); onProgress(it) }
        // Success is either status "ok" or success true, so both reply shapes count.
        val ok = j.optStr("status") == "ok" || j.optBoolean("success", false)
        // expired is set here only from HTTP 401. The sent message goes through
        // chatMessageFromWire, which returns null when the payload has no positive message_id.
        ChatSendResult(ok, expired = j.optInt("_http") == 401, message = j.optStr("message"),
            sentMessage = j.optJSONObject("payload")?.let { chatMessageFromWire(it) })
    } catch (_: AuthRequired) {
        // AuthRequired reaches here when csrf() cannot get a token; constructing it has already
        // fired the session-expired event.
        ChatSendResult(false, expired = true, message = "session_expired")
    } catch (e: Exception) {
        // Any other failure, including the cancellation thrown from the progress lambda, becomes a
        // failed result that carries the exception text.
        ChatSendResult(false, message = e.message ?: "")
    }

    /**
     * Voice notes always go out as audio/mp4 under the send_voice action, whatever the file's
     * extension.
     */
    private suspend fun sendVoiceMessageWork(file: File, convId: Int, replyToMessageId: Int, onProgress: (Int) -> Unit) =
        uploadChatMedia("send_voice", file, "audio/mp4", convId, replyToMessageId, onProgress)

    // A temporary (compressed) copy is deleted once it is sent.
    private suspend fun sendChatFileMessageWork(
        file: File, isTempFile: Boolean, convId: Int, replyToMessageId: Int, ext: String, onProgress: (Int) -> Unit
    ): ChatSendResult = try {
        // The MIME type comes from the lowercase extension passed in. An extension the platform
        // map does not know is sent as application/octet-stream.
        val mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
        // Because the delete sits in the finally clause, a temporary copy is removed whether the
        // upload succeeds or fails.
        uploadChatMedia("send_file", file, mime, convId, replyToMessageId, onProgress)
    } finally { if (isTempFile) file.delete() }

    // ── Screen data ────────────────────────────────────────────────
    @Volatile private var toolsCache: List<CatalogTool>? = null

    /**
     * Unlike most loaders here, home() catches nothing. A network error, invalid JSON or a missing
     * data, hero or noor object reaches the caller.
     */
    suspend fun home(): HomeData {
        // getJSONObject throws JSONException when "data" is missing or is not an object.
        val d = get("/api/mobile_home.php").getJSONObject("data")
        // Banner is optional: show nothing when it is missing or disabled.
        val bannerJson = d.optJSONObject("banner")?.takeIf { it.optBoolean("enabled") }
        // Banner fields use optStr, so a missing code, title or subtitle becomes "".
        val banner = bannerJson?.let { Banner(it.optStr("code"), it.optStr("title"), it.optStr("subtitle")) }
        // hero and noor are required: if either is absent, the load throws before any section is
        // read.
        val hero = d.getJSONObject("hero")
        val noor = d.getJSONObject("noor")
        // Each section type fills its own variables. A type that never appears keeps these empty
        // defaults in the result.
        var stats: HomeStats? = null
        var whyTitle = ""; var whyItems: List<String> = emptyList(); var whyClosing = ""
        var showcase: List<ToolItem> = emptyList(); var showcaseTitle = ""
        var spTitle = ""
        var trust: List<TrustItem> = emptyList()
        var postsTitle = ""
        var steps: List<StepItem> = emptyList(); var stepsTitle = ""
        var gridTitle = ""
        // Without a sections array the page is built from banner, hero and noor alone, with every
        // section value at its default. An empty array would give the same result.
        val sections = d.optJSONArray("sections") ?: return HomeData(banner,
            Hero(hero.optStr("title"), hero.optStr("subtitle"), hero.optStr("cta")),
            Noor(noor.optStr("title"), noor.optStr("subtitle"), noor.optBoolean("online")),
            stats, whyTitle, whyItems, whyClosing, showcaseTitle, showcase, spTitle, trust,
            postsTitle, stepsTitle, steps, gridTitle)
        // Sections are read in array order. When a type appears twice the later one wins, and
        // types the when below does not name are skipped.
        for (i in 0 until sections.length()) {
            val s = sections.getJSONObject(i)
            when (s.optStr("type")) {
                "stats" -> {
                    // A "stats" section without a stats object throws and aborts the whole home
                    // load.
                    val st = s.getJSONObject("stats")
                    val labels = s.optJSONObject("labels")
                    val lm = mutableMapOf<String, String>()
                    // Labels are copied key by key; a missing labels object leaves the map empty.
                    if (labels != null) for (k in labels.keys()) lm[k] = labels.optStr(k)
                    // Missing counts read as 0 through optInt.
                    stats = HomeStats(st.optInt("users"), st.optInt("specialists"),
                        st.optInt("sessions"), st.optInt("scales"), lm)
                }
                "tools_showcase" -> {
                    showcaseTitle = s.optStr("title")
                    // A missing items array gives an empty showcase, but the section title is
                    // still set.
                    val arr = s.optJSONArray("items"); val list = mutableListOf<ToolItem>()
                    if (arr != null) for (j in 0 until arr.length()) {
                        // getJSONObject throws when an item is not an object, so one bad showcase
                        // item fails the whole home load.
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
                    // JSON null items become "" through optStr; other values are turned into their
                    // string form.
                    whyItems = if (arr == null) emptyList() else (0 until arr.length()).map { arr.optStr(it) }
                    whyClosing = s.optStr("closing")
                }
                "trust" -> {
                    // Trust items are built like showcase items: a missing array gives an empty
                    // list, and a non-object item throws.
                    val arr = s.optJSONArray("items"); val list = mutableListOf<TrustItem>()
                    if (arr != null) for (j in 0 until arr.length()) {
                        val t = arr.getJSONObject(j)
                        list.add(TrustItem(t.optStr("title"), t.optStr("desc")))
                    }
                    trust = list
                }
                "posts" -> postsTitle = s.optStr("title")
                "steps" -> {
                    // Steps follow the same pattern: the title is always set, and the items list
                    // is empty when the array is missing.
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
        // This return passes the same fields in the same positional order as the early return
        // above. HomeData's constructor is positional, so both calls have to change together when
        // a field is added.
        return HomeData(banner,
            Hero(hero.optStr("title"), hero.optStr("subtitle"), hero.optStr("cta")),
            Noor(noor.optStr("title"), noor.optStr("subtitle"), noor.optBoolean("online")),
            stats, whyTitle, whyItems, whyClosing, showcaseTitle, showcase,
            spTitle, trust, postsTitle, stepsTitle, steps, gridTitle)
    }

    /**
     * Delegates with offset 0 and an empty SpecFilter, so the home strip is the first page of the
     * unfiltered list.
     */
    suspend fun specialists(limit: Int = 8): List<SpecialistItem> = specialistsPaged(limit, 0)

    /**
     * A filter parameter is appended only when set. Blank strings, a minRating of 0, genderMode
     * "any" and instant false leave their parameter out.
     */
    suspend fun specialistsPaged(limit: Int = 20, offset: Int = 0, filter: SpecFilter = SpecFilter()): List<SpecialistItem> {
        // A failure reaches the caller, so a failed page can be told from having no matches.
        var url = "/api/get_specialists.php?limit=$limit&offset=$offset"
        if (filter.specialization.isNotBlank()) url += "&specialization=" + URLEncoder.encode(filter.specialization, "UTF-8")
        // minRating is appended with Double's string form, so 4.5 is sent as min_rating=4.5 and
        // 4.0 as min_rating=4.0.
        if (filter.minRating > 0) url += "&min_rating=" + filter.minRating
        if (filter.priceRange.isNotBlank()) url += "&price_range=" + URLEncoder.encode(filter.priceRange, "UTF-8")
        // The "any" mode sends nothing, which is the same as leaving the default in place.
        if (filter.genderMode.isNotBlank() && filter.genderMode != "any") url += "&gender_mode=${filter.genderMode}"
        if (filter.instant) url += "&instant=1"
        // parseSpecialistList accepts the list under either "data" or "specialists".
        return parseSpecialistList(get(url))
    }

    // Trainee list, optionally narrowed by a search term and a minimum level.
    suspend fun traineesPaged(limit: Int = 50, offset: Int = 0, search: String = "", minLevel: Int = 1): List<SpecialistItem> {
        // Any error gives an empty list here, so the trainee list cannot tell a failed load from a
        // search with no matches.
        return try {
            // min_level is always in the query and defaults to 1; limit and offset are sent as
            // plain numbers.
            var url = "/api/get_trainees.php?limit=$limit&offset=$offset&min_level=$minLevel"
            if (search.isNotBlank()) url += "&search=" + URLEncoder.encode(search, "UTF-8")
            parseSpecialistList(get(url))
        } catch (e: Exception) { emptyList() }
    }

    private fun parseSpecialistList(root: JSONObject): List<SpecialistItem> {
        // The list is read from "data" first, then from "specialists". If neither is present the
        // result is an empty list, not an error.
        val arr = root.optJSONArray("data") ?: root.optJSONArray("specialists") ?: return emptyList()
        // Entries that are not JSON objects are dropped, so the result can be shorter than the
        // array.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // avg_rating_public takes precedence over rating when both exist. A key that exists
            // but is not numeric reads as 0.0.
            val rating = when {
                o.has("avg_rating_public") -> o.optDouble("avg_rating_public", 0.0)
                o.has("rating") -> o.optDouble("rating", 0.0)
                else -> 0.0
            }
            // Verified when the status is exactly "approved" or is_verified is true; levelNum and
            // priceEgp are 0 when the level object is missing.
            SpecialistItem(
                id = o.optStr("id"),
                name = o.optStr(if (o.has("display_name")) "display_name" else "name"),
                handle = o.optStr("handle"),
                pic = o.optStr(if (o.has("profile_pic")) "profile_pic" else "pic"),
                spec = o.optStr("specialization"),
                rating = rating,
                ratingCount = o.optInt("rating_count", 0),
                experience = o.optStr("years_experience"),
                qualification = o.optStr("qualification"),
                sessions = o.optInt("completed_sessions", 0),
                instantStatus = o.optStr("instant_status"),
                availability = o.optStr("availability"),
                verified = o.optStr("verification_status") == "approved" || o.optBoolean("is_verified", false),
                trainee = o.optBoolean("is_trainee", false),
                roleLabel = o.optStr("role_label"),
                levelNum = o.optJSONObject("level")?.optInt("l", 0) ?: 0,
                trustPct = o.optInt("trust_score", 0),
                priceEgp = o.optJSONObject("level")?.optInt("price_egp", 0) ?: 0,
                badges = (o.optJSONArray("badges") ?: JSONArray()).let { arr ->
                    (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeIf { it.isNotEmpty() } }
                },
                shortBio = o.optStr("short_bio"),
                country = o.optStr("country"),
                clinicAddress = o.optStr("clinic_address"),
            )
        }
    }

    /**
     * posts() turns every failure into an empty list and calls the /app/Api path rather than /api.
     */
    suspend fun posts(limit: Int = 6): List<PostItem> {
        return try {
            // Only a limit is sent, with no offset, so this always returns the newest posts.
            val root = get("/app/Api/get_posts.php?limit=$limit")
            // Posts are looked up under "data" first, then under "posts", the same way as the
            // specialist parser.
            val arr = root.optJSONArray("data") ?: root.optJSONArray("posts") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Count keys with a _count suffix take precedence when present; name and avatar
                // fall back only when the first value is empty; anonymous only when is_anonymous
                // equals 1.
                PostItem(
                    id = o.optInt("id"),
                    name = o.optStr("name").ifEmpty { o.optStr("user_name") },
                    avatar = o.optStr("profile_pic").ifEmpty { o.optStr("user_pic") },
                    category = o.optStr("category"),
                    content = o.optStr("content"),
                    likes = if (o.has("likes_count")) o.optInt("likes_count") else o.optInt("likes"),
                    comments = if (o.has("comments_count")) o.optInt("comments_count") else o.optInt("comments"),
                    imagePath = o.optStr("image_path"),
                    audioPath = o.optStr("audio_path"),
                    isAnonymous = o.optInt("is_anonymous") == 1,
                    likedByMe = o.optBoolean("liked_by_me", false),
                    timeText = o.optStr("created_at"),
                )
            }
        } catch (e: Exception) {
            // Any exception, including a JSON parse error, yields an empty list.
            emptyList()
        }
    }

    /**
     * tools() uses the same endpoint as toolsCatalog() but is not cached, and it maps into the
     * lighter ToolItem.
     */
    suspend fun tools(): List<ToolItem> {
        return try {
            val root = get("/api/mobile_tools.php")
            // At most the first 12 tools are kept; desc and color are always left blank here.
            val arr = root.optJSONObject("data")?.optJSONArray("tools") ?: return emptyList()
            (0 until minOf(arr.length(), 12)).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // The tool's slug becomes ToolItem.id.
                ToolItem(
                    id = o.optStr("slug"),
                    title = o.optStr("title"),
                    desc = "",
                    category = o.optStr("category"),
                    color = "",
                )
            }
        } catch (e: Exception) {
            // A transport or parse failure gives an empty tool strip.
            emptyList()
        }
    }

    /**
     * Returns null for any failure: a transport error, a status other than "success", missing data
     * or a parse error.
     */
    suspend fun fetchTestData(slug: String): TestData? {
        // One leading and one trailing slash are removed, so "/abc/" and "abc" request the same
        // test.
        val cleanSlug = slug.removePrefix("/").removeSuffix("/")
        return try {
            val root = get("/api/get_test_data.php?slug=${URLEncoder.encode(cleanSlug, "UTF-8")}")
            // This reads status with plain optString, so a JSON null status reads as "null" and
            // also fails the check.
            if (root.optString("status") != "success") return null
            val data = root.optJSONObject("data") ?: return null

            val answers = mutableListOf<String>()
            // A missing answers array leaves the answer list empty. Each entry is added in its
            // string form, in order.
            val answersArr = data.optJSONArray("answers") ?: JSONArray()
            for (i in 0 until answersArr.length()) answers.add(answersArr.optString(i))

            val sectionsArr = data.optJSONArray("sections") ?: JSONArray()
            val sections = ArrayList<TestSection>()
            for (i in 0 until sectionsArr.length()) {
                // Sections and questions that are not objects are skipped instead of failing the
                // whole test.
                val s = sectionsArr.optJSONObject(i) ?: continue
                val qArr = s.optJSONArray("questions") ?: JSONArray()
                val questions = ArrayList<TestQuestion>()
                for (j in 0 until qArr.length()) {
                    val q = qArr.optJSONObject(j) ?: continue
                    // The question text is under key "t". rev sets TestQuestion.reversed and
                    // defaults to false.
                    questions.add(TestQuestion(q.optString("t"), q.optBoolean("rev", false)))
                }
                sections.add(TestSection(s.optString("title"), s.optString("icon"), questions))
            }

            val explanations = ArrayList<TestExplanation>()
            // sectionExplanations arrives in one of two shapes: [[{max,desc},...]] or
            // [{max,desc},...].
            val explArr = data.optJSONArray("sectionExplanations")
            if (explArr != null && explArr.length() > 0) {
                // Explanations may be wrapped in an outer array; use the first inner array if present
                val first = explArr.optJSONArray(0) ?: explArr
                for (i in 0 until first.length()) {
                    val e = first.optJSONObject(i) ?: continue
                    // An explanation without max reads 0, and its desc is taken as text.
                    explanations.add(TestExplanation(e.optInt("max", 0), e.optString("desc")))
                }
            }

            // Fallbacks apply only when a key is absent: slug falls back to the cleaned slug,
            // title to testName and description to subtitle. An empty but present value is kept.
            // specialistThreshold defaults to 10. totalQuestions defaults to the number of parsed
            // questions, so two sections with 5 and 7 questions give 12.
            TestData(
                slug = data.optString("slug", cleanSlug),
                title = data.optString("title", data.optString("testName")),
                description = data.optString("description", data.optString("subtitle")),
                testName = data.optString("testName"),
                subtitle = data.optString("subtitle").takeIf { it.isNotEmpty() },
                disclaimerText = data.optString("disclaimerText").takeIf { it.isNotEmpty() },
                specialistThreshold = data.optInt("specialistThreshold", 10),
                answers = answers,
                sections = sections,
                explanations = explanations,
                totalQuestions = data.optInt("totalQuestions", sections.sumOf { it.questions.size }),
            )
        } catch (e: Exception) {
            // Any exception while reading the test gives null, the same result as an error status.
            null
        }
    }

    /**
     * contentPaged never throws. A failure looks like an empty final page with hasMore false.
     */
    suspend fun contentPaged(limit: Int, offset: Int, type: String): ContentPage = try {
        // type is URL-encoded; limit and offset are sent as plain numbers.
        val url = "/api/get_content.php?limit=$limit&offset=$offset&type=" + URLEncoder.encode(type, "UTF-8")
        val root = get(url)
        // A reply without a content array gives an empty page with hasMore false, whatever
        // has_more says.
        val arr = root.optJSONArray("content") ?: return ContentPage(emptyList(), false)
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            ContentItem(
                id = o.optInt("id"),
                title = o.optStr("title"),
                description = o.optStr("description"),
                thumb = o.optStr("thumbnail"),
                type = o.optStr("type"),
                duration = o.optStr("duration"),
                views = o.optInt("views"),
                publisherName = o.optStr("publisher_name"),
                publisherAvatar = o.optStr("publisher_avatar"),
                publisherHandle = o.optStr("publisher_handle"),
                slug = o.optStr("slug"),
                slugEn = o.optStr("slug_en"),
                createdAt = o.optStr("created_at"),
            )
        }
        // hasMore comes from the server's has_more flag, default false. postsPaged instead infers
        // it from the page size.
        ContentPage(items, root.optBoolean("has_more", false))
    } catch (e: Exception) {
        // Transport and parse errors both end paging.
        ContentPage(emptyList(), false)
    }

    // A failure reaches the caller, which shows the failed page.
    suspend fun postsPaged(limit: Int = 10, offset: Int = 0): PostsPage = run {
        // Errors propagate here, unlike in posts().
        val root = get("/app/Api/get_posts.php?limit=$limit&offset=$offset")
        // A reply with neither array ends paging with hasMore false.
        val arr = root.optJSONArray("data") ?: root.optJSONArray("posts")
            ?: return PostsPage(emptyList(), false)
        // hasMore below counts the raw array length, including entries dropped as non-objects:
        // with limit 10, ten returned rows give true and seven give false. Besides the posts()
        // fields, each item carries the review rating and the specialist it names.
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            PostItem(
                id = o.optInt("id"),
                name = o.optStr("name").ifEmpty { o.optStr("user_name") },
                avatar = o.optStr("profile_pic").ifEmpty { o.optStr("user_pic") },
                category = o.optStr("category"),
                content = o.optStr("content"),
                likes = if (o.has("likes_count")) o.optInt("likes_count") else o.optInt("likes"),
                comments = if (o.has("comments_count")) o.optInt("comments_count") else o.optInt("comments"),
                imagePath = o.optStr("image_path"),
                audioPath = o.optStr("audio_path"),
                isAnonymous = o.optInt("is_anonymous") == 1,
                likedByMe = o.optBoolean("liked_by_me", false),
                timeText = o.optStr("created_at"),
                reviewRating = o.optInt("review_rating"),
                specialistName = o.optStr("specialist_name"),
                specialistHandle = o.optStr("specialist_handle"),
            )
        }
        // A full page suggests that more posts may follow
        PostsPage(items, arr.length() >= limit)
    }

    /**
     * Throws on any status other than "success", using the server message or a fixed Arabic
     * fallback.
     */
    suspend fun togglePostLike(postId: Int): LikeResult {
        // postForm runs on IO and, like every post here, reports HTTP errors through the reply
        // instead of throwing, so an error status lands in the check below.
        val root = postForm("/api/toggle_like.php", mapOf("post_id" to postId.toString()))
        if (root.optStr("status") != "success") {
            throw Exception(root.optStr("message").ifEmpty { "تعذر تنفيذ الإعجاب" })
        }
        // liked is true only for action "liked". count is the new total, 0 when missing.
        return LikeResult(root.optStr("action") == "liked", root.optInt("count"))
    }

    /**
     * Failures give an empty list, so a failed load looks like a post without comments.
     */
    suspend fun postComments(postId: Int): List<PostComment> = try {
        val root = get("/api/get_post_comments.php?post_id=$postId")
        // Only the "comments" key is read; a reply without it gives an empty list.
        val arr = root.optJSONArray("comments") ?: return emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // An empty name is replaced by a fixed Arabic placeholder.
            PostComment(
                id = o.optInt("id"),
                name = o.optStr("name").ifEmpty { "مشارك" },
                profilePic = o.optStr("profile_pic"),
                content = o.optStr("content"),
                createdAt = o.optStr("created_at"),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Returns false for any status other than "success". Transport errors from postForm are not
     * caught and reach the caller.
     */
    suspend fun addPostComment(postId: Int, content: String): Boolean {
        val root = postForm("/api/save_comment.php",
            mapOf("post_id" to postId.toString(), "content" to content))
        return root.optStr("status") == "success"
    }

    /**
     * Same contract as addPostComment: true only for status "success", with network errors thrown
     * to the caller.
     */
    suspend fun ratePost(postId: Int, rating: Int): Boolean {
        val root = postForm("/api/rate_post.php",
            mapOf("post_id" to postId.toString(), "rating" to rating.toString()))
        return root.optStr("status") == "success"
    }

    // ── الإعدادات الافتراضية للأشرطة عند تعذّر /api/mobile_bars.php ──
    fun defaultBars(): BarsConfig = BarsConfig(
        version = 1,
        topbar = TopBarCfg(true, true, true, true),
        tabs = listOf(
            BarTab("home", "الرئيسية", "home", true, 1),
            BarTab("specialists", "الأخصائيين", "users", true, 2),
            BarTab("content", "محتوى", "content", true, 3),
            BarTab("sawtak", "صوتك", "sawtak", false, 4),
            BarTab("tools", "الأدوات", "tools", false, 5)
        ),
        postsPerTool = 2
    )

    /**
     * bars() never throws. Any failure, including a missing data object, gives defaultBars().
     */
    suspend fun bars(): BarsConfig {
        return try {
            val root = get("/api/mobile_bars.php")
            val d = root.optJSONObject("data") ?: return defaultBars()
            // Each topbar switch defaults to true, whether the whole topbar object or just one key
            // is missing.
            val tb = d.optJSONObject("topbar")
            val topbar = TopBarCfg(
                search = tb?.optBoolean("search", true) ?: true,
                bell = tb?.optBoolean("bell", true) ?: true,
                avatar = tb?.optBoolean("avatar", true) ?: true,
                banner = tb?.optBoolean("banner", true) ?: true
            )
            // A missing tabs array falls back to the default tabs. A present array is used as
            // sent, hidden tabs included.
            val arr = d.optJSONArray("tabs")
            val tabs = if (arr == null) defaultBars().tabs else {
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    // A tab without order gets 99. sortedBy is stable, so such tabs go last and
                    // keep the order the server sent them in.
                    BarTab(optStr(o,"id"), optStr(o,"title"), optStr(o,"icon"),
                           o.optBoolean("visible", true), o.optInt("order", 99))
                }.sortedBy { it.order }
            }
            val feed = d.optJSONObject("feed")
            val per = feed?.optInt("posts_per_tool", 2) ?: 2
            // A tab list that ends up empty also falls back to the defaults. posts_per_tool is
            // clamped to 1..10, so 0 becomes 1 and 25 becomes 10.
            BarsConfig(d.optInt("version", 1), topbar, tabs.ifEmpty { defaultBars().tabs }, per.coerceIn(1,10))
        } catch (e: Exception) { defaultBars() }
    }

    // ── أسماء ملفات تعريف الارتباط المحفوظة ──
    fun persistedCookieNames(): List<String> {
        // Works only when the process-wide CookieHandler is a java.net.CookieManager. Any other
        // handler, or none, gives an empty list.
        return try {
            val cm = java.net.CookieHandler.getDefault() as? java.net.CookieManager
            // Only names are returned, not values or domains. A name stored for two domains
            // appears twice.
            cm?.cookieStore?.cookies?.map { it.name } ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    // ── نشر منشور جديد (JSON رسالة 'status') ──
    // save_post.php + CSRF + ملف 'image' أو 'audio' + تقييم.
    suspend fun savePost(
        category: String,          // problem|evaluation|achievement|general
        content: String,
        isAnonymous: Boolean,
        anonymousName: String,
        rating: Int,               // 0=بدون
        mentionedSpecialistHandle: String, // اختياري: اسم مستخدم
        imageBytes: ByteArray?,
        imageName: String,
        imageMime: String,
        audioBytes: ByteArray? = null, // تسجيل صوتي (m4a)
        audioName: String = "voice_post.m4a"
    ): PostItem? {
        // csrf() may throw AuthRequired before anything is sent. The token travels in the form
        // body as csrf_token, not as a header.
        val token = csrf()
        val fields = mutableMapOf(
            "category" to category,
            "content" to content,
            "is_anonymous" to (if (isAnonymous) "1" else "0"),
            "csrf_token" to token
        )
        // Optional fields are sent only when set: a non-empty anonymous name and a positive
        // rating.
        if (anonymousName.isNotEmpty()) fields["anonymous_name"] = anonymousName
        if (rating > 0) fields["rating"] = rating.toString()
        // A mention costs an extra request. A handle that does not resolve to a positive id is
        // dropped without an error.
        if (mentionedSpecialistHandle.isNotEmpty()) {
            val sid = specialistIdByHandle(mentionedSpecialistHandle)
            if (sid > 0) fields["mentioned_specialist_id"] = sid.toString()
        }
        // Only one file is attached. The image wins when both image and audio bytes are given.
        val file: Triple<String, ByteArray, Pair<String,String>>? = when {
            imageBytes != null -> Triple("image", imageBytes, Pair(imageName, imageMime))
            audioBytes != null -> Triple("audio", audioBytes, Pair(audioName, "audio/mp4"))
            else -> null
        }
        // postMultipart sends no progress callback and no extra headers here.
        val root = postMultipart("/api/save_post.php", fields, file)
        // Any status other than "success" throws, with the server message or a fixed Arabic text.
        if (optStr(root, "status") != "success") {
            throw Exception(optStr(root,"message").ifEmpty { "فشل نشر المنشور" })
        }
        // أعد بناء PostItem تفاؤليًا من الاستجابة
        val p = root.optJSONObject("post") ?: return null
        // The returned item uses the Arabic label of the category key that was sent, not a value
        // from the reply, plus a fixed Arabic time text. likedByMe stays false.
        return PostItem(
            id = p.optInt("id"),
            name = optStr(p,"user_name"),
            avatar = optStr(p,"user_pic"),
            category = mapCategoryKeyToAr(category),
            content = optStr(p,"content"),
            likes = p.optInt("likes"),
            comments = p.optInt("comments"),
            imagePath = optStr(p,"image_path"),
            audioPath = optStr(p,"audio_path"),
            isAnonymous = p.optInt("is_anonymous") == 1,
            timeText = "الآن"
        )
    }

    /**
     * Any key not listed, including "general", maps to the general label.
     */
    private fun mapCategoryKeyToAr(key: String): String = when (key) {
        "problem" -> "مشكلة"
        "evaluation" -> "تقييم"
        "achievement" -> "إنجاز"
        else -> "عام"
    }

    /**
     * Resolves a handle to a numeric id: data.id when a data object exists, otherwise the
     * top-level id. Any failure gives 0, which savePost treats as no mention.
     */
    private suspend fun specialistIdByHandle(handle: String): Int {
        return try {
            val r = get("/api/get_specialist_details.php?handle=" +
                java.net.URLEncoder.encode(handle, "UTF-8"))
            val d = r.optJSONObject("data") ?: return r.optInt("id")
            d.optInt("id")
        } catch (_: Exception) { 0 }
    }

    /**
     * withContext moves the blocking multipart send off the caller's dispatcher.
     */
    private suspend fun postMultipart(
        path: String,
        fields: Map<String, String>,
        file: Triple<String, ByteArray, Pair<String,String>>?,
        headers: Map<String, String> = emptyMap()
    ): JSONObject = withContext(Dispatchers.IO) {
        postMultipartRequest(path, headers, fields, file)
    }

    // ── البحث (/search_api.php) ──
    suspend fun search(q: String): List<SearchHit> {
        // Queries with fewer than two characters after trimming never reach the server: "  a "
        // trims to one character and returns an empty list.
        if (q.trim().length < 2) return emptyList()
        return try {
            // The trimmed query is URL-encoded; failures of any kind give an empty list.
            val root = get("/search_api.php?q=" + java.net.URLEncoder.encode(q.trim(), "UTF-8"))
            val arr = root.optJSONArray("hits") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // description is stored in SearchHit.desc and username in SearchHit.user.
                SearchHit(optStr(o,"id"), optStr(o,"type"), optStr(o,"title"),
                          optStr(o,"description"), optStr(o,"url"), optStr(o,"username"))
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Written only by me(). 0 means a guest, a missing user_id or not yet loaded. The setter is
     * private, so other code can read the id but not change it.
     */
    @Volatile
    var cachedUserId: Int = 0
        private set

    /**
     * Drafts live only in memory, keyed by conversation id, and are gone when the process ends.
     */
    private val chatDrafts = ConcurrentHashMap<Int, String>()

    // ── Public entry ────────────────────────────────────────────────────
    /** Restores the session at startup. Without a persisted remember cookie
     *  this is a plain me(). With one, a guest answer is retried once after
     *  2 s and the outcome is logged. */
    suspend fun sessionWarmup(): Me {
        // The cookie name has to match exactly. Only its presence in the store is checked.
        val hasRemember = persistedCookieNames().any {
            it == "ellanex_remember"
        }
        // Without the cookie there is nothing to restore, so the result of a single me() call is
        // returned.
        if (!hasRemember) {
            AppLogger.log("info", "session_warmup", "no_remember_cookie")
            return me()
        }
        // A guest first answer gets exactly one retry after the wait. The second answer is
        // returned as it is.
        val first = me()
        if (!first.guest) {
            AppLogger.log("info", "session_warmup", "restored")
            return first
        }
        // delay suspends instead of blocking, so cancelling the caller's scope also ends the wait.
        delay(2000L)
        val second = me()
        // The log level and message record whether the retry restored the session.
        AppLogger.log(
            if (second.guest) "warn" else "info",
            "session_warmup",
            if (second.guest) "restore_failed" else "restored_on_retry",
        )
        return second
    }

    /** The signed-in user's id (0 = guest or on error), read fresh from
     *  get_current_user_data without touching the cached id. */
    suspend fun myUserId(): Int = try {
        // Does not write cachedUserId, role or handle; only me() refreshes those.
        val root = get("/api/get_current_user_data.php")
        // A missing user_id reads 0, the same as a guest.
        root.optInt("user_id", 0)
    } catch (_: Exception) { 0 }

    /** The tool catalogue loaded so far, or an empty list if none has been loaded. */
    fun cachedToolsCatalog(): List<CatalogTool> = toolsCache ?: emptyList()

    /** Returns the tool catalogue (cached after the first successful load).
     *  Empty on error — UI shows an empty state. */
    suspend fun toolsCatalog(): List<CatalogTool> {
        // Once a list has been stored it is returned without a request, even when it is empty.
        // Nothing here clears this cache.
        toolsCache?.let { return it }
        return try {
            // /api/mobile_tools.php answers {data:{tools:[{slug,title,avatar,category,...}]}}.
            val root = get("/api/mobile_tools.php")
            // A reply without data.tools returns an empty list and leaves the cache unset, so the
            // next call tries again.
            val arr = root.optJSONObject("data")?.optJSONArray("tools") ?: return emptyList()
            val list = mutableListOf<CatalogTool>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    CatalogTool(
                        o.optStr("slug"),
                        o.optStr("title"),
                        o.optStr("avatar"),
                        o.optStr("category"),
                    )
                )
            }
            // Only a parsed list is cached. Failures return empty without caching.
            toolsCache = list
            list
        } catch (_: Exception) { emptyList() }
    }

    /** Posts a tool card message (type, slug, title and url) into the
     *  conversation. True when the server answers status "ok". */
    suspend fun sendChatToolMessage(convId: Int, tool: CatalogTool): Boolean {
        // Non-positive conversation ids are refused without a request.
        if (convId <= 0) return false
        return try {
            // The message text is a fixed Arabic prefix followed by the tool title.
            val text = "أداة: " + tool.title
            // The card's data carries url "/<slug>/", so slug "abc" gives "/abc/".
            val body = JSONObject()
                .put("convId", convId).put("text", text).put("action", "send")
                .put("data", JSONObject().put("type", "tool").put("slug", tool.slug)
                    .put("title", tool.title).put("url", "/" + tool.slug + "/"))
            // postChatJson adds the CSRF token and retries once if the token is rejected.
            val res = postChatJson(body)
            // Only status "ok" counts here; success true alone is not accepted, unlike in
            // sendChatMessage.
            res.optStr("status") == "ok"
        } catch (_: Exception) { false }
    }

    /**
     * An unknown conversation gives "".
     */
    fun chatDraft(convId: Int): String = chatDrafts[convId].orEmpty()

    /**
     * Non-positive ids are ignored. Empty text deletes the entry, while whitespace-only text is
     * kept as a draft.
     */
    fun saveChatDraft(convId: Int, text: String) {
        if (convId <= 0) return
        if (text.isEmpty()) chatDrafts.remove(convId) else chatDrafts[convId] = text
    }

    // ── Role-aware visibility ──────────────────────────────────────────────
    @Volatile
    var cachedUserRole: String = ""
        /**
         * Written by me() on every successful load; "" until the first one.
         */
        private set

    @Volatile
    var cachedUserHandle: String = ""
        /**
         * Set by me() just like the role. It keeps its last value when me() fails.
         */
        private set

    /** Whether the signed-in user is specialist or trainee. Reads the role
     *  /api/get_current_user_data.php returned and cached via me(). */
    fun isSpecialistOrTrainee(): Boolean {
        // The role is compared in lowercase, so "Specialist" counts. Before me() has run the role
        // is "" and this returns false.
        val r = cachedUserRole.lowercase()
        return r == "specialist" || r == "trainee"
    }

    // ── Me / profile ────────────────────────────────────────────────────
    /** Loads the current user from /api/get_current_user_data.php and caches
     *  its id, role and handle. Each field is read from the top level first,
     *  then from `data`. Falls back to a guest profile on any error; a cancellation is no
     *  error and is passed on. */
    suspend fun me(): Me {
        // All reads use optX, so once get() succeeds nothing else here throws. The catch covers
        // transport and JSON errors.
        return try {
            val root = get("/api/get_current_user_data.php")
            // cachedUserId is written first, before the guest check. A missing user_id sets it to
            // 0.
            cachedUserId = root.optInt("user_id", 0)
            // is_guest defaults to true, so a reply without it is treated as a guest.
            val guest = root.optBoolean("is_guest", true)
            // Only a non-guest answer signals a login; a guest answer sends no event.
            if (!guest) SessionEvents.markLoggedIn()
            val d = root.optJSONObject("data")
            val role   = firstNonEmptyOptString(root, d, "user_role", "role")
            val handle = firstNonEmptyOptString(root, d, "user_handle", "handle")
            // Role and handle are cached even when empty, so a guest answer clears values from an
            // earlier login.
            cachedUserRole = role
            cachedUserHandle = handle
            // A missing name is shown as a fixed Arabic guest label.
            val name   = firstNonEmptyOptString(root, d, "user_name", "name").ifEmpty { "زائر" }
            val avatar = firstNonEmptyOptString(root, d, "user_avatar", "profile_pic")
            val plan = firstNonEmptyOptString(root, d, "plan")
            Me(name, avatar, handle, role, plan, guest)
        } catch (e: CancellationException) {
            // Rethrowing keeps structured cancellation working. Without it, the generic catch
            // below would turn a cancel into a guest profile.
            throw e
        } catch (e: Exception) { Me("زائر", "", "", "", "", true) }
    }

    /** Return the first NON-EMPTY string across root-then-data for each key in
     *  `keys` (in order). Each key is read from both the top-level root object
     *  and the nested `data` object; a present-but-empty read does NOT shadow a
     *  real value found on the other shape. */
    private fun firstNonEmptyOptString(root: JSONObject, d: JSONObject?, vararg keys: String): String {
        // Keys are tried in order, and for each key root comes before data. For the keys
        // ("user_role", "role") the reads go root.user_role, data.user_role, root.role, data.role.
        for (k in keys) {
            val v = root.optStr(k)
            if (v.isNotEmpty()) return v
            if (d != null) {
                val v2 = d.optStr(k)
                if (v2.isNotEmpty()) return v2
            }
        }
        // Returns "" when every read is empty, including when data is null and root has none of
        // the keys.
        return ""
    }

    // ── Notification tabs ───────────────────────────────
    /** The tabs the notification list can be filtered by, with id and label. */
    enum class NotifTab(val id: String, val label: String) {
        /**
         * ALL matches every notification; the other tabs use the Notif flags below.
         */
        ALL("all", "الكل"),
        IMPORTANT("important", "مهم"),
        INTERACTION("interaction", "تفاعل"),
        ANNOUNCEMENTS("announcements", "إعلانات"),
    }

    /**
     * The flags do not exclude each other, so one notification can show under several tabs.
     */
    fun filterNotifications(list: List<Notif>, tab: NotifTab): List<Notif> = when (tab) {
        NotifTab.ALL            -> list
        NotifTab.IMPORTANT       -> list.filter { it.isImportant }
        NotifTab.INTERACTION    -> list.filter { it.isInteraction }
        NotifTab.ANNOUNCEMENTS  -> list.filter { it.isAnnouncement }
    }

    /**
     * Returns (unread count, list). Any failure, or success other than true, gives (0, empty).
     */
    suspend fun notifications(limit: Int): Pair<Int, List<Notif>> = try {
        val root = get("/ajax_get_notifications.php?limit=$limit")
        // success must be present and true.
        if (!root.optBoolean("success", false)) 0 to emptyList()
        else {
            val arr = root.optJSONArray("notifications")
            val list = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // read comes from is_read, then from seen, then defaults to 1, so a notification
                // with neither key counts as read.
                Notif(
                    id = o.optInt("id"),
                    title = o.optStr("title"),
                    message = o.optStr("message"),
                    time = o.optStr("created_at"),
                    read = o.optInt("is_read", o.optInt("seen", 1)) == 1,
                    type = o.optStr("type"),
                    category = o.optStr("category"),
                    action = o.optStr("action"),
                    link = o.optStr("link"),
                )
            }
            // The unread count covers this page only, so it is never more than the limit.
            list.count { !it.read } to list
        }
    } catch (_: Exception) { 0 to emptyList<Notif>() }

    /**
     * Notification counts from /ajax_get_notification_stats.php. Guests and
     * failed requests get empty stats.
     */
    suspend fun notificationStats(): NotifStats = try {
        // me() makes its own request and refreshes the cached user fields before the stats call. A
        // guest gets empty stats without a stats request.
        if (me().guest) NotifStats()
        else {
            val root = get("/ajax_get_notification_stats.php")
            // success false yields the empty NotifStats, whose own success flag stays false.
            if (!root.optBoolean("success", false)) NotifStats()
            else NotifStats(
                success = true,
                total = root.optInt("total", 0),
                unread = root.optInt("unread", 0),
                archived = root.optInt("archived", 0)
            )
        }
    } catch (_: Exception) { NotifStats() }

    /** Marks one notification read via POST /api/ajax_mark_notification.php. */
    suspend fun markNotificationRead(id: Int): Boolean = try {
        // The id is sent as a JSON body, and the result is the reply's success flag.
        val body = JSONObject().put("id", id)
        postJson("/api/ajax_mark_notification.php", body).optBoolean("success", false)
    } catch (_: Exception) { false }

    /** Marks many read one-by-one. True if every mark succeeded. */
    suspend fun markAllNotificationsRead(ids: List<Int>): Boolean {
        // Marks are sent one at a time, and a failure does not stop the rest. An empty list
        // returns true.
        var allOk = true
        for (id in ids) if (!markNotificationRead(id)) allOk = false
        return allOk
    }

    /** Clears the whole list; sends an empty body. */
    suspend fun clearAllNotifications(): Boolean = try {
        // The body is an empty JSON object; the result is the reply's success flag, false on any
        // exception.
        postJson("/api/ajax_clear_all_notifications.php", JSONObject())
            .optBoolean("success", false)
    } catch (_: Exception) { false }

    /** Chat preference flags. */
    fun chatFlags(): ChatPrefs = ChatPrefs

    // ── Per-conversation unread tally, kept locally ──
    private val chatUnread = ConcurrentHashMap<Int, Int>()
    /**
     * Unread tallies are kept only on the device; an unknown id gives 0.
     */
    fun chatUnreadCount(convId: Int): Int = chatUnread[convId] ?: 0
    /**
     * Non-positive ids are ignored. Each call adds one, and the first bump for a conversation
     * stores 1.
     */
    fun bumpConvUnread(convId: Int) { if (convId > 0) chatUnread[convId] = (chatUnread[convId] ?: 0) + 1 }
    /**
     * Removing the entry resets the tally to 0.
     */
    fun markConvRead(convId: Int) { chatUnread.remove(convId) }

    // ── Last chat quota seen ──
    @Volatile var lastChatQuota: ChatQuota? = null
        /**
         * Set only by chatMessagesDetail when a reply carries a quota; null until then.
         */
        private set

    /**
     * The list from the last successful conversations() call. null means it was never loaded or
     * logout() cleared it.
     */
    @Volatile private var chatConversationMemory: List<Conversation>? = null
    /**
     * The newest page of messages per conversation, stored by chatMessagesDetail or
     * rememberConversationMessages.
     */
    private val chatMessageMemory = ConcurrentHashMap<Int, List<ChatMessage>>()

    /**
     * Returns the cached list as it is. null is distinct from an empty list.
     */
    fun cachedConversations(): List<Conversation>? = chatConversationMemory

    // A live message moves its conversation to the top of the cached list with the new preview;
    // a message without text shows its media type (or link) instead.
    fun refreshConversationLocally(
        convId: Int, lastBody: String, lastAt: String, lastSender: String, lastMedia: String?, lastMediaType: String?
    ) {
        // Nothing changes when no list is cached or the conversation is not in it.
        val list = chatConversationMemory ?: return
        val c = list.firstOrNull { it.id == convId } ?: return
        // The media's own name, as a reload gives it, so the preview maps it the same way; lastAt
        // is the new time, so the old timestamp goes.
        val preview = lastBody.ifEmpty { lastMedia ?: lastMediaType ?: "" }
        // Example: with [A, B, C] cached, a new message for C gives [C', A, B], where C' holds the
        // new preview and time.
        chatConversationMemory = listOf(c.copy(lastMessage = preview, lastAt = lastAt, lastAtTs = 0L)) + list.filter { it.id != convId }
    }
    /**
     * null when no page has been stored for that id.
     */
    fun cachedConversationMessages(convId: Int): List<ChatMessage>? = chatMessageMemory[convId]

    fun rememberConversationMessages(convId: Int, messages: List<ChatMessage>) {
        // Replaces the whole stored list. Non-positive ids are ignored.
        if (convId > 0) chatMessageMemory[convId] = messages
    }

    /**
     * Drops both chat caches; logout() calls this.
     */
    private fun clearChatMemory() {
        chatConversationMemory = null
        chatMessageMemory.clear()
    }

    /**
     * List chat conversations. GET /api/get_conversations.php (envelope
     * {status, conversations[]}). Each item: {id, type, title, last_message,
     * last_message_at, other{id,name,profile_pic,online,handle}, context{session_id}}.
     * The result is also kept in memory for [cachedConversations].
     */
    suspend fun conversations(): List<Conversation> = try {
        // For a status other than "ok", or any failure, the result is empty and the cached list is
        // left as it was.
        val root = get("/api/get_conversations.php")
        if (root.optStr("status") != "ok") emptyList()
        else {
            val arr = root.optJSONArray("conversations")
            // A missing array gives an empty result without touching the cache.
            if (arr == null) emptyList()
            else (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val other = o.optJSONObject("other")
                // The display name comes from other.name, then other_name, then name. The picture
                // comes from other.profile_pic, then other_avatar, then profile_pic.
                val name = other?.optStr("name").orEmpty()
                    .ifEmpty { o.optStr("other_name").ifEmpty { o.optStr("name") } }
                val pic = other?.optStr("profile_pic").orEmpty()
                    .ifEmpty { o.optStr("other_avatar").ifEmpty { o.optStr("profile_pic") } }
                // online is true if any of four reads says so: a true boolean or the number 1, at
                // the top level or inside other.
                val online = o.optBoolean("online", false) ||
                    (other?.optBoolean("online", false) ?: false) ||
                    (o.optInt("online", 0) == 1) || ((other?.optInt("online", 0) ?: 0) == 1)
                // otherId is other.id with other_user_id as fallback, or other_user_id when there
                // is no other object. sessionId is context.session_id, else the top-level
                // session_id. The mapped list, even an empty one, replaces the cached list.
                Conversation(
                    id = o.optInt("id"),
                    type = o.optStr("type"),
                    title = o.optStr("title"),
                    lastMessage = o.optStr("last_message"),
                    lastAt = o.optStr("last_message_at"),
                    otherId = other?.optInt("id", o.optInt("other_user_id")) ?: o.optInt("other_user_id"),
                    otherName = name,
                    otherPic = pic,
                    online = online,
                    lastAtTs = o.optLong("last_message_at_ts", 0L),
                    sessionId = o.optJSONObject("context")?.optInt("session_id") ?: o.optInt("session_id"),
                    handle = other?.optStr("handle").orEmpty(),
                )
            }.also { chatConversationMemory = it }
        }
    } catch (_: Exception) { emptyList() }

    /** Session expired; notifies [SessionEvents] when created. */
    class AuthRequired : Exception("session_expired") {
        /**
         * Every construction fires the expired event, whether or not the exception is caught
         * later, so each place here that creates one sends that event.
         */
        init {
            SessionEvents.notifyExpired()
        }
    }

    fun chatMessageFromWire(payload: JSONObject): ChatMessage? {
        // A payload without a positive message_id is not treated as a message and yields null.
        val id = payload.optInt("message_id", 0)
        if (id <= 0) return null
        val data = payload.optJSONObject("data")
        // createdAt is left "" below; this timestamp, 0 when missing, is the only time kept.
        val ts = payload.optLong("timestamp", 0L)
        // Reactions are emoji strings; entries without one are dropped.
        val reactions = payload.optJSONArray("reactions")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.optStr("emoji")?.takeIf { it.isNotEmpty() }
            }
        }.orEmpty()
        // pinned and starred start false. The voice, file and tool fields are filled only when
        // data.type matches.
        return ChatMessage(
            id = id,
            fromId = payload.optInt("fromId", 0),
            text = payload.optStr("text"),
            createdAt = "",
            status = payload.optStr("status").ifEmpty { "sent" },
            fromName = payload.optStr("fromName"),
            fromAvatar = payload.optStr("fromAvatar"),
            replyToText = payload.optStr("reply_to_text"),
            replyToSender = payload.optStr("reply_to_sender"),
            pinned = false,
            starred = false,
            reactions = reactions,
            createdAtTs = ts,
            voiceUrl = data?.takeIf { it.optStr("type") == "voice" }?.optStr("url").orEmpty(),
            replyToId = payload.optInt("reply_to_message_id", 0),
            attachmentUrl = data?.takeIf { it.optStr("type") == "file" }?.optStr("url").orEmpty(),
            toolUrl = data?.takeIf { it.optStr("type") == "tool" }?.optStr("url").orEmpty(),
            toolTitle = data?.takeIf { it.optStr("type") == "tool" }?.optStr("title").orEmpty(),
        )
    }

    /** Body: { convId, text, action: "send", reply_to_message_id? } */
    suspend fun sendChatMessage(convId: Int, text: String, replyToMessageId: Int = 0): ChatSendResult {
        // Blank text or a non-positive conversation fails with "empty_message" without a request.
        if (convId <= 0 || text.isBlank()) return ChatSendResult(false, message = "empty_message")
        return try {
            // The text is trimmed before sending. org.json's put with a null value removes the
            // key, so reply_to_message_id is left out when the id is 0 or less.
            val body = JSONObject()
                .put("convId", convId)
                .put("text", text.trim())
                .put("action", "send")
                .put("reply_to_message_id", if (replyToMessageId > 0) replyToMessageId else null)
            // postChatJson retries once if the CSRF token is rejected.
            val j = postChatJson(body)
            val ok = j.optStr("status") == "ok" || j.optBoolean("success", false)
            // _http reads 0 only if missing; postBytes always adds it.
            val http = j.optInt("_http", 0)
            val errMsg = j.optStr("message")
            // A session error is detected three ways: HTTP 401, or either of two server messages.
            // Only these set expired; other failures leave it false.
            val isSessionErr = http == 401 || errMsg == "session_expired" || errMsg == "Authentication required."
            // The sent message is rebuilt here rather than through chatMessageFromWire, so it has
            // no reactions, reply text or tool fields.
            val payload = j.optJSONObject("payload")
            val sentMessage = payload?.let { p ->
                val id = p.optInt("message_id")
                val fromId = p.optInt("fromId")
                val text = p.optStr("text")
                val status = p.optStr("status").ifEmpty { "sent" }
                val fromName = p.optStr("fromName")
                val fromAvatar = p.optStr("fromAvatar")
                val ts = p.optLong("timestamp")
                val data = p.optJSONObject("data")
                val voiceUrl = data?.takeIf { it.optStr("type") == "voice" }?.optStr("url").orEmpty()
                val replyToMessageId = p.optInt("reply_to_message_id")
                val fileUrl = data?.takeIf { it.optStr("type") == "file" }?.optStr("url").orEmpty()
                val m = ChatMessage(
                    id = id, fromId = fromId, text = text, createdAt = "", status = status,
                    fromName = fromName, fromAvatar = fromAvatar, replyToText = "", replyToSender = "",
                    pinned = false, starred = false,
                    createdAtTs = ts, voiceUrl = voiceUrl, replyToId = replyToMessageId,
                    attachmentUrl = fileUrl,
                )
                // A payload without a positive id gives no sentMessage, even when ok is true.
                m.takeIf { it.id > 0 }
            }
            ChatSendResult(
                ok = ok,
                expired = isSessionErr,
                message = errMsg,
                sentMessage = sentMessage,
            )
        } catch (_: AuthRequired) {
            // AuthRequired reaches here when csrf() cannot get a token.
            ChatSendResult(false, expired = true, message = "session_expired")
        } catch (e: Exception) {
            // Transport errors give a failed result that carries the exception text, with expired
            // false.
            ChatSendResult(false, message = e.message ?: "")
        }
    }

    /** Body: { convId, message_id, text, action: "edit" } */
    suspend fun editChatMessage(convId: Int, messageId: Int, text: String): Pair<Boolean, String> {
        // Same checks as for sending, plus a positive messageId. The text is trimmed.
        if (convId <= 0 || messageId <= 0 || text.isBlank()) return false to "empty_message"
        return try {
            val body = JSONObject()
                .put("convId", convId)
                .put("message_id", messageId)
                .put("text", text.trim())
                .put("action", "edit")
            val j = postChatJson(body)
            val ok = j.optStr("status") == "ok" || j.optBoolean("success", false)
            // An empty server message is replaced by a fixed Arabic success or failure text.
            val msg = j.optStr("message").ifEmpty { if (ok) "تم التعديل" else "تعذر تعديل الرسالة" }
            ok to msg
        } catch (e: Exception) {
            // Exceptions, AuthRequired included, give false with the exception text or a fixed
            // Arabic text.
            false to (e.message ?: "فشل التعديل")
        }
    }

    /** Body: { convId, forward_message_id, action: "forward" } */
    suspend fun forwardChatMessage(targetConvId: Int, messageId: Int): Pair<Boolean, String> {
        // The message is forwarded into targetConvId, with the original id sent as
        // forward_message_id.
        if (targetConvId <= 0 || messageId <= 0) return false to "invalid_target"
        return try {
            val body = JSONObject()
                .put("convId", targetConvId)
                .put("forward_message_id", messageId)
                .put("action", "forward")
            val j = postChatJson(body)
            val ok = j.optStr("status") == "ok" || j.optBoolean("success", false)
            val msg = j.optStr("message").ifEmpty { if (ok) "تمت إعادة التوجيه" else "تعذر إعادة التوجيه" }
            ok to msg
        } catch (e: Exception) {
            false to (e.message ?: "فشل إعادة التوجيه")
        }
    }

    /**
     * The CSRF token shared by every write. csrf() fills it; auth failures and a rejected token
     * set it back to null, so the next csrf() fetches a new one.
     */
    @Volatile internal var csrfToken: String? = null

    suspend fun saveNativePushToken(
        pushToken: String,
        platform: String
    ): Pair<Boolean, String> {
        // Blank tokens are refused before csrf() is called.
        if (pushToken.isBlank()) {
            return false to "empty_token"
        }
        return try {
            // The token goes as the form field csrf_token. If csrf() throws AuthRequired, the
            // generic catch below turns it into false.
            val response = postForm(
                "/api/ajax_save_native_push_token.php",
                mapOf(
                    "push_token" to pushToken,
                    "platform" to platform,
                    "csrf_token" to csrf()
                )
            )
            // Either status "ok" or success true counts as saved.
            val ok = response.optStr("status") == "ok" || response.optBoolean("success", false)
            ok to response.optStr("message")
        } catch (e: Exception) {
            false to (e.message ?: "فشل حفظ التوكن")
        }
    }

    // ─── Voice upload ───────────────────────────────────────────────────────────
    suspend fun sendVoiceMessage(
        convId: Int,
        file: File,
        replyToMessageId: Int = 0,
        onProgress: (Int) -> Unit = {}
    ): ChatSendResult {
        // These checks run before any dispatch to IO: a positive conversation and a file from 1
        // byte up to 10 MiB (10485760 bytes).
        if (convId <= 0 || !file.exists() || file.length() == 0L || file.length() > 10 * 1024 * 1024) {
            return ChatSendResult(false, message = "invalid_voice")
        }
        return withContext(Dispatchers.IO) {
            sendVoiceMessageWork(file, convId, replyToMessageId, onProgress)
        }
    }

    // ─── Image compression (downscale to at most 1600px, re-encode as JPEG) ─────
    private fun compressImageIfNeeded(file: File): File {
        // Only PNG and JPEG are candidates. GIF and every other type pass through unchanged.
        val extensionsToCompress = setOf("png", "jpg", "jpeg")
        val ext = file.extension.lowercase()
        if (ext !in extensionsToCompress || !file.exists()) return file

        return try {
            // The first decode reads only the header to get width and height, without allocating
            // pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)
            val longest = max(options.outWidth, options.outHeight)
            val maxDim = 1600

            // Images already within 1600 px, or whose size cannot be read, are sent unchanged and
            // not re-encoded.
            if (longest <= maxDim || longest <= 0) return file

            var sampleSize = 1
            // The sample size is the largest power of two that keeps the decoded long side at 1600
            // or more. For a 4000 x 3000 image, 4000/2 = 2000 gives 2 and 4000/4 = 1000 stops the
            // loop, so the decode is about 2000 x 1500.
            while (longest / (sampleSize * 2) >= maxDim) sampleSize *= 2

            // If the full decode fails, the original file is returned.
            val bitmap = BitmapFactory.decodeFile(
                file.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sampleSize }
            ) ?: return file

            // The exact scale finishes the resize: 1600 / 2000 = 0.8 turns 2000 x 1500 into 1600 x
            // 1200.
            val scale = maxDim.toFloat() / max(bitmap.width, bitmap.height)
            // Each side is kept at 1 pixel or more after rounding down.
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true
                )
            } else bitmap

            // The copy goes into the app's cache dir with a .jpg extension, so a PNG becomes a
            // JPEG and is sent as one.
            val compressed = File.createTempFile(
                "ellanex_img_",
                ".jpg",
                AppContextHolder.get().cacheDir
            )
            // The copy is written at JPEG quality 85.
            compressed.outputStream().use { os ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, os)
            }
            // Both bitmaps are recycled once the file is written. When no scaling happened they
            // are the same object and recycled once.
            if (scaled !== bitmap) bitmap.recycle()
            scaled.recycle()
            compressed
        } catch (e: Throwable) {
            // Throwable is caught, so an out-of-memory error while decoding also falls back to the
            // original file.
            file
        }
    }

    // ─── Send file/photo ────────────────────────────────────────────────────────
    suspend fun sendChatFileMessage(
        convId: Int,
        file: File,
        replyToMessageId: Int = 0,
        onProgress: (Int) -> Unit = {}
    ): ChatSendResult {
        var actualFile: File = file
        var isTempFile = false

        // Compression runs on the caller's thread, before the checks below. A different File
        // coming back means a temporary copy that the upload deletes afterwards.
        val compressed = compressImageIfNeeded(file)
        if (compressed !== file) {
            actualFile = compressed
            isTempFile = true
        }

        // The allow-list is checked against the extension of the file actually sent, so a
        // compressed PNG is checked as jpg.
        val allowedExts = setOf(
            "pdf",
            "doc",
            "docx",
            "xls",
            "xlsx",
            "ppt",
            "pptx",
            "txt",
            "csv",
            "png",
            "jpg",
            "jpeg",
            "gif",
            "zip",
            "rar",
            "7z"
        )
        val ext = actualFile.extension.lowercase()

        // Besides its type, the file must exist, be non-empty and be at most 15 MiB (15728640
        // bytes).
        if (convId <= 0 || ext !in allowedExts || !actualFile.exists() || actualFile.length() <= 0L ||
            actualFile.length() > 15 * 1024 * 1024
        ) {
            return ChatSendResult(false, message = "invalid_file_format_or_size")
        }

        // The upload and the temp-file cleanup both run on IO.
        return withContext(Dispatchers.IO) {
            sendChatFileMessageWork(actualFile, isTempFile, convId, replyToMessageId, ext, onProgress)
        }
    }

    /**
     * The action name is passed through unchanged. Only the message id is sent, no conversation
     * id, and non-positive ids fail without a request.
     */
    suspend fun chatAction(action: String, messageId: Int, emoji: String? = null): ChatActionResult {
        if (messageId <= 0) return ChatActionResult(false)
        return try {
            val body = JSONObject().put("action", action).put("message_id", messageId)
            // emoji is added to the body only when given.
            if (emoji != null) body.put("emoji", emoji)
            val res = postChatJson(body)
            // ok means status "ok", and expired means HTTP 401.
            ChatActionResult(
                res.optStr("status") == "ok",
                expired = res.optInt("_http") == 401
            )
        } catch (e: AuthRequired) {
            // AuthRequired comes from csrf() and marks the result as expired.
            ChatActionResult(false, expired = true)
        } catch (e: Exception) {
            ChatActionResult(false)
        }
    }

    // Retries once with a fresh token when the server rejects the cached CSRF token.
    private suspend fun postChatJson(body: JSONObject): JSONObject {
        // csrf() returns the cached token or fetches a new one, and may throw AuthRequired.
        val res = postJson("/api/v2/chat.php", body, csrf())
        // Only this exact pair, HTTP 403 with the message "Invalid CSRF token.", triggers the
        // retry. The second reply is returned as it is, even if it is rejected again.
        if (res.optInt("_http") == 403 && res.optStr("message") == "Invalid CSRF token.") {
            // Clearing the cache makes the following csrf() fetch a new token.
            csrfToken = null
            return postJson("/api/v2/chat.php", body, csrf())
        }
        return res
    }

    // ─── Send directly to a user; returns the conversation id or 0 ─────────────

    suspend fun sendChatDirect(otherUserId: Int, text: String): Int {
        // Non-positive user ids or blank text give 0 without a request.
        if (otherUserId <= 0 || text.isBlank()) return 0
        return try {
            val res = postChatJson(
                JSONObject().put("targetUserId", otherUserId).put("text", text.trim()).put("action", "send")
            )
            // The result is also 0 when the server answers ok without a conversation_id.
            if (res.optStr("status") == "ok") res.optInt("conversation_id", 0) else 0
        } catch (e: Exception) { 0 }
    }

    /** يُعيد id المحادثة الخاصة الموجودة مع المستخدم، أو 0 إن لم توجد أو عند أي خطأ. */
    suspend fun privateConvWith(otherUserId: Int): Int {
        if (otherUserId <= 0) return 0
        return try {
            // ابحث في قائمة المحادثات
            val existing = conversations().firstOrNull { it.type == "private" && it.otherId == otherUserId }
            if (existing != null) return existing.id
            0
        } catch (e: Exception) { 0 }
    }

    // ── ticket للـws + حالة جلسة حيّة + تقييم ──

    /** يجلب ticket الهوية للـws. ينجح فقط عند status:ok وticket غير فارغ. */
    suspend fun wsTicket(): JSONObject? {
        return try {
            // The whole reply is returned, not only the ticket.
            val j = get("/app/Api/ws_identity_ticket.php")
            // Both status "ok" and a non-empty ticket are required; anything else gives null.
            if (j.optStr("status") == "ok" && j.optStr("ticket").isNotEmpty()) j else null
        } catch (e: Exception) { null }
    }

    /** يجلب حالة جلسة حيّة: {can_join, status, session_status}. */
    suspend fun sessionState(sessionId: Int): SessionState {
        // A non-positive id returns the default state, with canJoin false, without a request.
        if (sessionId <= 0) return SessionState()
        return try {
            val j = get("/api/session_state.php?session_id=$sessionId")
            // A failure cannot be told apart from a reply saying the session cannot be joined with
            // no message.
            SessionState(
                canJoin = j.optBoolean("can_join", false),
                status = j.optStr("status"),
                sessionStatus = j.optStr("session_status"),
                message = j.optStr("message"),
            )
        } catch (e: Exception) { SessionState() }
    }

    /** تقييم: overall (1-5) + تعليق نصي → submit_review_v2. */
    suspend fun submitReview(sessionId: Int, overall: Int, text: String): Pair<Boolean, String> {
        // A bad session id, or overall outside 1..5, fails with a fixed Arabic hint and no
        // request.
        if (sessionId <= 0 || overall !in 1..5) return false to "قيّم من 1 إلى 5"
        return try {
            val csrf = csrf()
            val body = JSONObject().put("session_id", sessionId).put("overall", overall).put("comment", text.trim())
            val j = postJson("/api/submit_review_v2.php", body, csrf)
            val ok = j.optStr("status") == "ok" || j.optBoolean("success", false)
            // AuthRequired passes through to the caller. Other failures give false with the
            // exception text or a fixed Arabic text.
            ok to j.optStr("message").ifEmpty { "تم إرسال التقييم" }
        } catch (e: AuthRequired) { throw e } catch (e: Exception) { false to (e.message ?: "فشل الإرسال") }
    }

    /** يطلب token غرفة LiveKit → {token, livekit_url, room_name, session_type, booking_id, conversation_id}. */
    suspend fun livekitToken(sessionId: Int): Pair<LivekitInfo, String> {
        // A non-positive id returns empty join info and a fixed Arabic error.
        if (sessionId <= 0) return LivekitInfo() to "جلسة غير صالحة"
        return try {
            val csrf = csrf()
            val body = JSONObject().put("session_id", sessionId)
            // The request is a JSON body with the CSRF token as a header, sent through postJson.
            val j = postJson("/api/get_livekit_token.php", body, csrf)
            // Any status other than "ok" returns empty info with the server message or a fixed
            // Arabic text.
            if (j.optStr("status") != "ok")
                return LivekitInfo() to j.optStr("message").ifEmpty { "تعذر بدء المكالمة" }
            // On success the second value is "", which is how callers tell success from an error.
            // kind defaults to "video".
            LivekitInfo(
                token = j.optStr("token"),
                url = j.optStr("livekit_url"),
                room = j.optStr("room_name"),
                kind = j.optStr("session_type").ifEmpty { "video" },
                bookingId = j.optInt("booking_id"),
                convId = j.optInt("conversation_id"),
            ) to ""
        } catch (e: AuthRequired) { throw e } catch (e: Exception) { LivekitInfo() to (e.message ?: "تعذر بدء المكالمة") }
    }

    /**
     * Returns the [ChatMessage] thread for a conversation together with whether it is a
     * trainee cohort (group) chat.
     *
     * Pagination: pass [beforeId] to page older messages (`before_id`). Only the latest
     * page (beforeId == null) is passed to [rememberConversationMessages]; older pages are
     * returned but not cached.
     */
    suspend fun chatMessagesDetail(
        convId: Int,
        beforeId: Int? = null
    ): Pair<List<ChatMessage>, Boolean> {
        if (convId <= 0)
            return Pair(emptyList<ChatMessage>(), false)
        return try {
            // before_id is sent only for a positive id; null or 0 loads the newest page.
            val url = if (beforeId != null && beforeId > 0) {
                "/api/v2/chat.php?conversation_id=$convId&before_id=$beforeId"
            } else {
                "/api/v2/chat.php?conversation_id=$convId"
            }
            val json = get(url)
            // Only status "error" counts as failure; a reply without a status is still parsed.
            if (optStr(json, "status") == "error")
                return Pair(emptyList<ChatMessage>(), false)
            val context = json.optJSONObject("context")
            // The chat is a group only when context.type is exactly "trainee_cohort"; without a
            // context it is not a group.
            val isGroup = context != null && optStr(context, "type") == "trainee_cohort"
            // Refresh the cached quota whenever the server reports it; a missing quota keeps
            // the last known value.
            json.optJSONObject("quota")?.let { lastChatQuota = ChatQuota(optStr(it, "status"), it.optInt("remaining_messages")) }
            // Messages come from "messages", else from "data". When both are missing the group
            // flag is kept but no messages are returned.
            val arr = json.optJSONArray("messages") ?: json.optJSONArray("data")
                ?: return Pair(emptyList<ChatMessage>(), isGroup)
            val list = (0 until arr.length()).mapNotNull { i ->
                val m = arr.optJSONObject(i) ?: return@mapNotNull null
                val reactionsArr = m.optJSONArray("reactions")
                // Reactions without an emoji are dropped.
                val reactions = if (reactionsArr != null) {
                    (0 until reactionsArr.length()).mapNotNull {
                        reactionsArr.optJSONObject(it)?.let { r -> optStr(r, "emoji") }?.takeIf { e -> e.isNotEmpty() }
                    }
                } else emptyList()
                // pinned and starred arrive as 1/0 integers.
                ChatMessage(
                    id = m.optInt("id"),
                    fromId = m.optInt("from_user_id"),
                    text = optStr(m, "text"),
                    createdAt = optStr(m, "created_at"),
                    status = optStr(m, "status"),
                    fromName = optStr(m, "from_name"),
                    fromAvatar = optStr(m, "from_avatar"),
                    replyToText = optStr(m, "reply_to_text"),
                    replyToSender = optStr(m, "reply_to_sender"),
                    pinned = m.optInt("is_pinned", 0) == 1,
                    starred = m.optInt("is_starred", 0) == 1,
                    reactions = reactions,
                    createdAtTs = m.optLong("created_at_ts"),
                    // Voice note URL from a {type:"voice"} structured payload.
                    voiceUrl = m.optJSONObject("data")
                        ?.takeIf { optStr(it, "type") == "voice" }
                        ?.let { optStr(it, "url") } ?: "",
                    // Quoted message id from either the `reply_to` object or the bare
                    // `reply_to_message_id` field.
                    replyToId = m.optJSONObject("reply_to")?.optInt("id")
                        ?: m.optInt("reply_to_message_id"),
                    // File attachment: {type:"file"} structured payload.
                    attachmentUrl = m.optJSONObject("data")
                        ?.takeIf { optStr(it, "type") == "file" }
                        ?.let { optStr(it, "url") } ?: "",
                    // Tool message: {type:"tool"} structured payload.
                    toolUrl = m.optJSONObject("data")
                        ?.takeIf { optStr(it, "type") == "tool" }
                        ?.let { optStr(it, "url") } ?: "",
                    toolTitle = m.optJSONObject("data")
                        ?.takeIf { optStr(it, "type") == "tool" }
                        ?.let { optStr(it, "title") } ?: ""
                )
            }
            // Only a call with beforeId null is cached. beforeId 0 loads the newest page but does
            // not store it.
            if (beforeId == null) rememberConversationMessages(convId, list)
            Pair(list, isGroup)
        } catch (_: Exception) {
            // Any failure returns an empty list and false; the stored pages are left as they were.
            Pair(emptyList<ChatMessage>(), false)
        }
    }

    /**
     * Gives the same result as chatMessagesDetail.
     */
    suspend fun conversationMessagesInfo(convId: Int, beforeId: Int? = null): Pair<List<ChatMessage>, Boolean> =
        chatMessagesDetail(convId, beforeId)

    /**
     * Drops the group flag and keeps only the messages.
     */
    suspend fun conversationMessages(convId: Int, beforeId: Int? = null): List<ChatMessage> =
        chatMessagesDetail(convId, beforeId).first

    /** Updates the signed-in user's basic profile. */
    @Throws(AuthRequired::class)
    suspend fun updateProfile(fields: Map<String, String>): Pair<Boolean, String> {
        // Fields are sent as given, and the caller chooses the keys. The CSRF token goes as a
        // header.
        return try {
            val csrf = csrf()
            val headers = mapOf("X-CSRF-Token" to csrf)
            val response = postForm("/api/update_profile.php", fields, headers)
            // The session check reads the status and a "code" key in the reply body; the HTTP
            // status in _http is not consulted here.
            if (optStr(response, "status") == "session_expired" || response.optInt("code", 200) == 401) {
                // The token is cleared before throwing, so the next csrf() fetches a new one.
                csrfToken = null
                throw AuthRequired()
            }
            // Success means status "success". An empty message becomes a fixed Arabic "done" text.
            val success = optStr(response, "status") == "success"
            val message = optStr(response, "message")
            Pair(success, message.ifEmpty { "تم" })
        } catch (e: AuthRequired) {
            throw e
        } catch (e: Exception) {
            // Other failures give false with the exception text or a fixed Arabic text.
            Pair(false, e.message ?: "فشل الحفظ")
        }
    }

    /** رفع صورة البروفايل أو الغلاف. multipart مع CSRF. API يتوقع profile_pic أو cover_photo كحقل ملف. */
    suspend fun uploadProfileImage(bytes: ByteArray, filename: String, mime: String, isCover: Boolean): Pair<Boolean, String> {
        return try {
            val token = csrf()
            // The current user's profile supplies the username and email fields the endpoint
            // receives with the image. fetchEnhancedProfile with no arguments asks for the
            // signed-in user.
            val profile = try { fetchEnhancedProfile() } catch (e: Exception) { null }
            // An empty handle falls back to the profile name; a missing handle uses the default.
            val username = profile?.handle?.let { it.ifEmpty { profile.name } } ?: "demo_user"
            val email = profile?.email?.takeIf { it.isNotEmpty() } ?: "+200000000000@phone.example"
            // The file field name chooses which image is replaced: cover_photo or profile_pic.
            val fieldName = if (isCover) "cover_photo" else "profile_pic"
            val r = postMultipart("/api/update_profile.php", mapOf("username" to username, "email" to email), Triple(fieldName, bytes, Pair(filename, mime)), mapOf("X-CSRF-Token" to token))
            // Same session check as updateProfile, reading status and the body's "code" key.
            if (optStr(r, "status") == "session_expired" || r.optInt("code", 200) == 401) { csrfToken = null; throw AuthRequired() }
            val success = optStr(r, "status") == "success"
            // The URL key read matches the field that was sent.
            val url = if (isCover) optStr(r, "cover_photo_url") else optStr(r, "profile_pic_url")
            val msg = optStr(r, "message").ifEmpty { if (success) "تم رفع الصورة بنجاح" else "فشل رفع الصورة" }
            // On success with a URL, the second value is that URL; otherwise it is the message.
            success to (if (success && url.isNotEmpty()) url else msg)
        } catch (e: AuthRequired) {
            throw e
        } catch (e: Exception) {
            false to (e.message ?: "فشل رفع الصورة")
        }
    }

    /** رفع صورة عبر Uri (يقرأ البايتات على IO). */
    suspend fun uploadProfileImage(context: android.content.Context, uri: android.net.Uri, isCover: Boolean = false): Pair<Boolean, String> {
        // The stream is read on IO, and the nested upload switches to IO again for its post.
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val resolver = context.contentResolver
            // A null stream from the resolver fails without a request.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@withContext false to "فشل رفع الصورة"
            // A Uri without a resolver type gives image/jpeg. The file name is the Uri's last path
            // segment, or image.jpg.
            val mime = resolver.getType(uri) ?: "image/jpeg"
            val filename = uri.lastPathSegment ?: "image.jpg"
            uploadProfileImage(bytes, filename, mime, isCover)
        }
    }

    /** حذف الحساب. طلب POST يحتاج CSRF. */
    suspend fun deleteAccount(): Pair<Boolean, String> {
        return try {
            val token = csrf()
            // The form body is empty; the token travels as a header.
            val r = postForm("/api/delete_account.php", emptyMap(), mapOf("X-CSRF-Token" to token))
            // Same session check as the other profile writes; the cached token is dropped before
            // throwing.
            if (optStr(r, "status") == "session_expired" || r.optInt("code", 200) == 401) { csrfToken = null; throw AuthRequired() }
            val success = optStr(r, "status") == "success"
            val msg = optStr(r, "message").ifEmpty { if (success) "تم حذف الحساب بنجاح" else "فشل حذف الحساب" }
            success to msg
        } catch (e: AuthRequired) {
            throw e
        } catch (e: Exception) {
            false to (e.message ?: "فشل حذف الحساب")
        }
    }

    /** حجوزاتي (للعميل). mode=client. */
    suspend fun myBookings(): List<Booking> {
        // Any failure, a status other than "success" or a missing array gives an empty list.
        return try {
            val json = get("/api/get_bookings.php?mode=client")
            if (optStr(json, "status") != "success") return emptyList()
            val arr = json.optJSONArray("bookings") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // hour comes from booking_hour, then hour, then -1. The other party's name and
                // avatar come from user_name and user_avatar.
                Booking(o.optInt("id"), optStr(o, "date"), o.optInt("booking_hour", o.optInt("hour", -1)), optStr(o, "status"), optStr(o, "user_name"), optStr(o, "user_avatar"), o.optInt("specialist_id"))
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Specialist's USD price by handle (cached). */
    private val priceCache = java.util.concurrent.ConcurrentHashMap<String, Double>()

    suspend fun cancelBooking(date: String, hour: Int, specialistId: Int): Pair<Boolean, String> {
        // A missing date, a negative hour or a non-positive specialist fails before the request.
        if (date.isEmpty() || hour < 0 || specialistId <= 0) return false to "بيانات الحجز ناقصة"
        return try {
            val csrf = csrf()
            val p = mapOf("date" to date, "hour" to hour.toString(), "specialist_id" to specialistId.toString())
            val res = postForm("/api/cancel_booking.php", p, mapOf("X-CSRF-Token" to csrf))
            // Only status "success" counts. An empty message becomes a fixed Arabic text.
            val ok = res.optStr("status") == "success"
            val msg = res.optStr("message")
            ok to (msg.ifEmpty { "تم الإلغاء" })
        } catch (e: AuthRequired) {
            throw e
        } catch (e: Exception) {
            false to (e.message ?: "فشل الإلغاء")
        }
    }

    /**
     * The logout request's result and any failure are ignored. The chat caches are cleared
     * afterwards either way.
     */
    suspend fun logout() {
        try { get("/logout.php") } catch (e: Exception) {}
        clearChatMemory()
    }

    /**
     * Prices are cached per trimmed input. Zero or negative prices are not cached, so they are
     * looked up again on each call.
     */
    suspend fun priceUsd(input: String): Double {
        val k = input.trim()
        if (k.isEmpty()) return 0.0
        priceCache[k]?.let { return it }
        // specialistPrice is asked in "USD", whatever the device currency, and only the price part
        // is kept.
        val p = specialistPrice(k).first
        if (p > 0) priceCache[k] = p
        return p
    }

    /** Specialist details from a handle or numeric id. */
    suspend fun specialistDetails(handleOrId: String): SpecialistDetails? {
        return try {
            val q = handleOrId.trim()
            // An all-digit input such as "42" is looked up by id. Anything else, even "42a", is
            // looked up by handle, and an empty string goes as an empty handle.
            val path = if (q.all { it.isDigit() } && q.isNotEmpty())
                "/api/get_specialist_details.php?id=" + java.net.URLEncoder.encode(q, "UTF-8")
            else
                "/api/get_specialist_details.php?handle=" + java.net.URLEncoder.encode(q, "UTF-8")
            val json = get(path)
            // The specialist object is required; without it the result is null.
            val sp = json.optJSONObject("specialist") ?: return null
            // Only the basic fields are filled; the rest keep the SpecialistDetails defaults.
            SpecialistDetails(
                id = sp.optStr("id"), name = sp.optStr("name"),
                nameAr = sp.optStr("name_ar"), role = sp.optStr("role"),
                handle = sp.optStr("handle"), profilePic = sp.optStr("profile_pic"),
                coverPhoto = sp.optStr("cover_photo"), bio = sp.optStr("bio"),
                verificationStatus = sp.optStr("verification_status"),
                roleLabel = sp.optStr("role_label"),
                isTrainee = sp.optBoolean("is_trainee", false),
            )
        } catch (e: Exception) { null }
    }

    /** Specialist profile (specialist_profile.php) -> presentation details. */
    suspend fun specialistProfile(handleOrSlug: String): SpecialistDetails? {
        val key = handleOrSlug.trim()
        if (key.isEmpty()) return null
        try {
            val p = get("/app/Api/specialist_profile.php?handle=" + java.net.URLEncoder.encode(key, "UTF-8"))
            // Any status other than "error", including no status at all, is taken as a profile.
            if (p.optStr("status") != "error") {
                // Languages and specializations drop empty entries.
                val langs = p.optJSONArray("languages")?.let { a ->
                    (0 until a.length()).map { a.optStr(it) }.filter { it.isNotEmpty() }
                } ?: emptyList()
                val specs = p.optJSONArray("specializations")?.let { a ->
                    (0 until a.length()).map { a.optStr(it) }.filter { it.isNotEmpty() }
                } ?: emptyList()
                // handle falls back to the key used for the lookup, and roleLabel prefers title.
                // The verified flag is mapped to the "approved" status that
                // SpecialistDetails.verified checks.
                return SpecialistDetails(
                    id = p.optStr("id"), name = p.optStr("name"), nameAr = p.optStr("name_ar"),
                    role = p.optStr("role"), handle = p.optStr("handle").ifEmpty { key },
                    profilePic = p.optStr("profile_pic"), coverPhoto = p.optStr("cover_photo"),
                    bio = p.optStr("bio"),
                    verificationStatus = if (p.optBoolean("is_verified", false)) "approved" else "",
                    roleLabel = p.optStr("title").ifEmpty { p.optStr("role_label") },
                    isTrainee = p.optBoolean("is_trainee", false),
                    languages = langs,
                    qualification = p.optStr("qualification"), experience = p.optStr("experience"),
                    specialty = p.optStr("specialty"),
                    specializations = specs,
                    rating = p.optDouble("rating", 0.0), ratingCount = p.optInt("rating_count", 0),
                    ratingScaleMax = p.optInt("rating_scale_max", 5),
                    sessions = p.optInt("sessions", 0), trustScore = p.optInt("trust_score", 0),
                    level = p.optInt("level", 0),
                    availability = p.optStr("availability"),
                    profileUrl = p.optStr("url"),
                )
            }
        } catch (e: Exception) { /* fall through to the specialistDetails lookup */ }
        // Reached when the profile call answers "error" or throws. The basic details endpoint is
        // the fallback.
        return specialistDetails(key)
    }

    /**
     * Filled once by userCurrency() and kept for the life of the process, so a later change of
     * device locale is not picked up.
     */
    @Volatile
    private var cachedUserCurrency: String? = null

    // in-memory cache of price lookups, keyed by "handle|currency"
    private val priceInfoCache = ConcurrentHashMap<String, PriceInfo>()

    /** The device's currency code (e.g. AED, SAR, USD) from the default locale; "USD" if unavailable. */
    fun userCurrency(): String {
        cachedUserCurrency?.let { return it }
        val code = try {
            // Currency.getInstance throws for a locale without a country; that case gives "USD".
            Currency.getInstance(Locale.getDefault()).currencyCode
        } catch (e: Exception) {
            "USD"
        }
        cachedUserCurrency = code
        return code
    }

    /** "تبدأ من $100 / جلسة" — empty when there is no price. */
    fun formatPriceLine(price: Double, currency: String, symbol: String): String {
        // Zero or negative prices give "".
        if (price <= 0) return ""
        // The price is rounded to a whole number: 99.6 gives 100 and 99.4 gives 99.
        val n = Math.round(price).toString()
        // An empty symbol falls back to the currency code.
        val sym = symbol.ifEmpty { currency }
        // "$", "£" and "€" go before the number, as in "$100". Any other symbol goes after it with
        // a space, as in "100 EGP".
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
        // The key joins the trimmed id and the currency, so "ab" in USD is cached as "ab|USD",
        // separately from "ab|EUR".
        val cacheKey = "$h|$currency"
        priceInfoCache[cacheKey]?.let { return it }
        try {
            val level = get(
                "/app/Api/get_specialist_level.php?specialist=" +
                    URLEncoder.encode(h, "UTF-8") +
                    "&currency=" + URLEncoder.encode(currency, "UTF-8")
            )
            // An error status gives an empty price in the requested currency and is not cached.
            if (level.optStr("status") == "error") return PriceInfo(currency = currency)
            val price = level.optDouble("price", 0.0)
            // Currency and symbol both fall back to the requested code.
            val currencyCode = level.optStr("currency").ifEmpty { currency }
            val symbol = level.optStr("currency_symbol").ifEmpty { currency }
            // A session length of 0 or less is replaced by 50.
            val minutes = level.optInt("session_minutes", 50).takeIf { it > 0 } ?: 50
            val priceEgp = level.optInt("price_egp", 0)
            val found = PriceInfo(price, currencyCode, symbol, minutes, priceEgp)
            // Only a positive price is cached, so a specialist without a price is queried again
            // each time.
            if (found.price > 0) priceInfoCache[cacheKey] = found
            return found
        } catch (_: Exception) {}
        // Reached after an exception; the result is the same empty price as for an error status.
        return PriceInfo(currency = currency)
    }

    /** Raw roster row for a specialist, matched by handle or id. */
    suspend fun rosterRowFor(handleOrId: String): JSONObject? {
        val h = handleOrId.trim()
        if (h.isEmpty()) return null
        return try {
            // Only the first 100 roster rows are scanned, so a specialist beyond them is not
            // found.
            val data = get("/api/get_specialists.php?limit=100")
            val arr = data.optJSONArray("data") ?: data.optJSONArray("specialists") ?: return null
            for (i in 0 until arr.length()) {
                val s = arr.optJSONObject(i) ?: continue
                // The match is exact and case-sensitive, against either handle or id.
                if (s.optStr("handle") == h || s.optStr("id") == h) return s
            }
            null
        } catch (_: Exception) { null }
    }

    /** Human Arabic label for the raw `qualification` column; unknown values pass through. */
    fun qualificationLabel(raw: String): String {
        // Matching uses the trimmed, lowercase value, so "PhD" and " phd " map the same way.
        // Values not listed come back trimmed, with their original case.
        val s = raw.trim()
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
            // As in rosterRowFor, only the first 100 rows are searched.
            val data = get("/api/get_specialists.php?limit=100")
            val arr = data.optJSONArray("data") ?: data.optJSONArray("specialists") ?: return ""
            for (i in 0 until arr.length()) {
                val s = arr.optJSONObject(i) ?: continue
                // An empty id or handle is not used for matching, so either one alone is enough.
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
                // The first present key wins for each row. A value that is not a number reads as
                // NaN, and the row is skipped. Rows {rating:4}, {stars:5} and {score:"x"} give a
                // sum of 9 over 2 rows, so 4.5.
                val s = when {
                    r.has("rating") -> r.optDouble("rating", Double.NaN)
                    r.has("stars")  -> r.optDouble("stars", Double.NaN)
                    r.has("score")  -> r.optDouble("score", Double.NaN)
                    else            -> Double.NaN
                }
                if (!s.isNaN()) { sum += s; n++ }
            }
            // The average covers only counted rows; no counted rows gives (0.0, 0).
            if (n == 0) Pair(0.0, 0) else Pair(sum / n, n)
        } catch (_: Exception) { Pair(0.0, 0) }
    }

    suspend fun specialistPosts(handle: String, limit: Int): List<SpecialistPost> {
        if (handle.isEmpty()) return emptyList()
        // Transport failures and parse failures are caught separately; both give an empty list.
        val json = try {
            get("/app/Api/get_specialist_posts.php?handle=${java.net.URLEncoder.encode(handle, "UTF-8")}&limit=$limit")
        } catch (e: Exception) { return emptyList() }
        return try {
            if (json.optStr("status") != "success") return emptyList()
            val arr = json.optJSONArray("posts") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val p = arr.optJSONObject(i) ?: return@mapNotNull null
                // Missing names and categories are replaced by fixed Arabic placeholders. The
                // media fields are image and audio.
                SpecialistPost(
                    p.optInt("id"),
                    p.optStr("user_name").ifEmpty { "مجهول" },
                    p.optStr("user_pic"),
                    p.optInt("is_anonymous", 0) == 1,
                    p.optStr("category_label").ifEmpty { "عام" },
                    p.optStr("content"),
                    p.optStr("image"),
                    p.optStr("audio"),
                    p.optInt("likes_count", 0),
                    p.optInt("comments_count", 0),
                    p.optStr("time_text")
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    suspend fun specialistReviews(specId: String): List<SpecialistReview> {
        val json = try {
            get("/api/get_reviews.php?specialist_id=${java.net.URLEncoder.encode(specId, "UTF-8")}")
        } catch (e: Exception) { return emptyList() }
        return try {
            if (json.optStr("status") != "success") return emptyList()
            val arr = json.optJSONArray("data") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val r = arr.optJSONObject(i) ?: return@mapNotNull null
                // rating is read as a Double, 0.0 when missing.
                SpecialistReview(
                    r.optDouble("rating", 0.0),
                    r.optStr("comment"),
                    r.optStr("created_at"),
                    r.optStr("user_name"),
                    r.optStr("user_pic")
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    // أي حجز بحالة selected/pending/confirmed/completed يجعل اليوم محجوزاً
    suspend fun specialistTakenDays(specialistId: String, month: String): Set<String> {
        // The specialist id and month are both URL-encoded. A transport failure gives an empty
        // set.
        val json = try {
            get("/api/get_bookings.php?specialist=${java.net.URLEncoder.encode(specialistId, "UTF-8")}" +
                    "&month=${java.net.URLEncoder.encode(month, "UTF-8")}")
        } catch (e: Exception) { return emptySet() }
        return try {
            // A guest gets no taken days, the same result as a failure.
            if (json.optStr("status") == "not_logged_in") return emptySet()
            if (json.optStr("status") != "success") return emptySet()
            // Bookings come from "bookings", else from "data".
            val arr = json.optJSONArray("bookings") ?: json.optJSONArray("data") ?: return emptySet()
            val days = mutableSetOf<String>()
            for (i in 0 until arr.length()) {
                val b = arr.optJSONObject(i) ?: continue
                val st = b.optStr("status")
                // Any status outside these four leaves the day free.
                if (st in listOf("selected", "pending", "confirmed", "completed")) {
                    // Only the first 10 characters are kept, so a date-time reduces to its
                    // YYYY-MM-DD part. Anything shorter is dropped.
                    val d = b.optStr("date").take(10)
                    if (d.length == 10) days.add(d)
                }
            }
            // Each day appears once, however many bookings fall on it.
            days
        } catch (e: Exception) { emptySet() }
    }

    // ── طلب التسجيل كمتدرب ──

    internal suspend fun postJson(
        path: String,
        body: JSONObject,
        token: String? = null
    ): JSONObject = kotlinx.coroutines.withContext(Dispatchers.IO) {
        // The blocking post runs on IO. With token null, no CSRF header is sent.
        postJsonOnIo(path, token, body)
    }

    suspend fun traineeAdmissionStatus(): TraineeStatus? {
        val json = try {
            get("/api/trainee_admission_status.php")
        } catch (e: Exception) { return null }
        return try {
            // success must be present and true.
            if (!json.optBoolean("success")) return null
            val data = json.optJSONObject("data") ?: return null
            // The request id comes from application_request_id, then request_id, then 0.
            TraineeStatus(
                data.optString("state"),
                data.optInt("application_request_id", data.optInt("request_id")),
                data.optInt("version")
            )
        } catch (e: Exception) { null }
    }

    /**
     * Errors from get() are not caught and reach the caller.
     */
    suspend fun traineeDraftLoad(): TraineeDraft {
        val json = get("/api/trainee_admission_draft.php")
        // A missing data object gives an empty draft with version 0 and step 1.
        val draft = json.optJSONObject("data") ?: JSONObject()
        // تسطيح الكائنات المتداخلة إلى مفاتيح مفصولة بنقاط
        val fields = mutableMapOf<String, String>()
        // Nested objects are flattened into dotted keys: {"step2":{"phone":"x"}} gives
        // "step2.phone" = "x". JSON null values are dropped; arrays and numbers are stored as
        // their text.
        fun pull(obj: JSONObject, prefix: String) {
            for (key in obj.keys()) {
                val v = obj.opt(key)
                if (v is JSONObject) pull(v, "$prefix$key.")
                else if (v != null && v !== JSONObject.NULL) fields[prefix + key] = v.toString()
            }
        }
        pull(draft, "")
        // Bookkeeping keys are removed, and only at the top level.
        for (k in listOf("version", "step", "updated_at", "owner_user_id", "application_type", "application_request_id")) fields.remove(k)
        // Keys of the form stepN.field lose the step prefix, so "step2.phone" becomes "phone". If
        // two steps share a field name only one survives, because mapKeys keeps the later entry.
        val flat = fields.mapKeys { (k, _) ->
            if (k.matches(Regex("step\\d+\\..+"))) k.substringAfter(".") else k
        }
        // step is clamped to 1..6, so 0 reads as 1 and 9 as 6.
        return TraineeDraft(
            draft.optInt("version"),
            draft.optInt("step", 1).coerceIn(1, 6),
            flat
        )
    }

    /** Returns the saved draft version; throws [AuthRequired] when the session
     *  is gone and a plain exception with the server's message otherwise. */
    suspend fun traineeDraftSave(
        expectedVersion: Int, step: Int, data: Map<String, Any>
    ): Int {
        // csrf() may throw AuthRequired before anything is sent.
        val token = csrf()
        // expected_version is the draft version the caller last received; the reply's version is
        // returned for the next save.
        val body = JSONObject()
            .put("expected_version", expectedVersion)
            .put("step", step)
            .put("data", JSONObject(data))
        val res = postJson("/api/trainee_admission_draft.php", body, token)
        // Either HTTP 401 or an error code of AUTH_REQUIRED means the session is gone.
        if (res.optInt("_http") == 401 || res.optJSONObject("error")?.optString("code") == "AUTH_REQUIRED") {
            throw AuthRequired()
        }
        // The version is data.version when a data object exists, and the top-level version only
        // when it does not. -1 marks it missing.
        val v = res.optJSONObject("data")?.optInt("version", -1) ?: res.optInt("version", -1)
        // A missing version throws with error.message when an error object exists, which may be
        // empty, or with a fixed Arabic text otherwise.
        if (v < 0) throw Exception(res.optJSONObject("error")?.optString("message") ?: "فشل حفظ المسودة")
        return v
    }

    /** Saves one application step. Returns success plus the server's
     *  errors map keyed by field name (empty on success). */
    suspend fun traineeApplicationSave(payload: Map<String, Any>): Pair<Boolean, Map<String, String>> {
        val token = csrf()
        // The payload map becomes a JSON object; the token goes as a header.
        val res = postJson("/api/ajax_save_trainee_application.php", JSONObject(payload), token)
        if (res.optInt("_http") == 401) throw AuthRequired()
        // Only status "error" is a failure. Any other reply, even one without a status, counts as
        // saved.
        return if (res.optString("status") == "error") {
            val errs = LinkedHashMap<String, String>()
            val eo = res.optJSONObject("errors")
            // Field errors keep the order of the server's keys.
            if (eo != null) for (k in eo.keys()) errs[k] = eo.optString(k)
            false to errs
        } else {
            true to emptyMap()
        }
    }

    /** Final submit. Returns the server's success flag. */
    suspend fun traineeAdmissionSubmit(idempotencyKey: String, expectedDraftVersion: Int): Boolean {
        val token = csrf()
        // The idempotency key comes from the caller and is not generated here.
        val body = JSONObject()
            .put("idempotency_key", idempotencyKey)
            .put("expected_draft_version", expectedDraftVersion)
        val res = postJson("/api/trainee_admission_submit.php", body, token)
        if (res.optInt("_http") == 401) throw AuthRequired()
        // A reply without success reads as false.
        return res.optBoolean("success")
    }

    /**
     * Returns the cached token when there is one. Otherwise it fetches one and caches it until
     * something clears csrfToken.
     */
    suspend fun csrf(): String {
        csrfToken?.let { return it }
        // get() reads the body with URL.readText, which throws an IOException on an HTTP error
        // status. Only a JSON body with status session_expired or code 401 becomes AuthRequired.
        val root = get("/api/mobile_csrf.php")
        if (optStr(root, "status") == "session_expired" || root.optInt("code", 200) == 401) throw AuthRequired()
        val t = optStr(root, "csrf_token")
        // An empty token is also treated as a lost session.
        if (t.isEmpty()) throw AuthRequired()
        csrfToken = t
        return t
    }

    // ── Follow ────────────────────────────────────────────────────────

    /** Toggles follow/unfollow on the target user. The CSRF token goes in a
     *  header and the target as a form field.
     *
     *  Throws [AuthRequired] when the session is gone (dropping the cached
     *  token), a plain exception carrying the server's message otherwise. */
    suspend fun followToggle(targetId: String): FollowResult {
        // csrf() is evaluated while the arguments are built, so any token fetch, and a possible
        // AuthRequired, happens before the post.
        val res = postForm(
            "/api/follow_toggle.php",
            mapOf("target" to targetId),
            headers = mapOf("X-CSRF-Token" to csrf()),
        )
        // The token is cleared before throwing, so the next csrf() fetches a new one.
        if (optStr(res, "status") == "session_expired" || res.optInt("code", 200) == 401) {
            csrfToken = null
            throw AuthRequired()
        }
        // Any status other than "ok" throws with the server message or a fixed Arabic text.
        if (optStr(res, "status") != "ok") {
            throw Exception(optStr(res, "message").ifEmpty { "تعذر تنفيذ المتابعة" })
        }
        // following and followers_count default to false and 0.
        return FollowResult(res.optBoolean("following", false), res.optInt("followers_count", 0))
    }

    private suspend fun postForm(
        path: String,
        params: Map<String, String>,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject = withContext(Dispatchers.IO) {
        // Runs postFormBody on IO; callers supply headers such as the CSRF token.
        postFormBody(path, params, headers)
    }

    // ── Users ─────────────────────────────────────────────────────────

    /** Clears the chat preferences and all stored cookies. */
    fun clearCookies() {
        // Clears the stored chat preferences first, then the cookies.
        ChatPrefs.clearAll()
        // Cookies are removed only when the default handler is a java.net.CookieManager; failures
        // are ignored.
        try { (CookieHandler.getDefault() as? CookieManager)?.cookieStore?.removeAll() } catch (_: Exception) { }
    }

    /** Loads the enhanced profile by numeric id or handle. Returns null when
     *  the key is blank, the request fails or the server reports no user. */
    suspend fun userEnhanced(handleOrId: String): EnhancedUser? {
        // A blank key returns null before any request.
        val key = handleOrId.trim().ifEmpty { return null }
        return try {
            // All-digit keys go as id=, everything else as user=.
            val param = (if (key.all { it.isDigit() }) "id=" else "user=") + URLEncoder.encode(key, "UTF-8")
            val root = get("/app/Api/get_user_data_enhanced.php?$param")
            // Any status other than "success" gives null, just like a missing user object.
            if (optStr(root, "status") != "success") return null
            val u = root.optJSONObject("user") ?: return null
            EnhancedUser(
                id = optStr(u, "id"),
                name = optStr(u, "name"),
                nameAr = optStr(u, "name_ar"),
                handle = optStr(u, "handle"),
                bio = optStr(u, "bio"),
                profilePic = optStr(u, "profile_pic"),
                coverPhoto = optStr(u, "cover_photo"),
                role = optStr(u, "role"),
                specialization = optStr(u, "specialization"),
                createdAt = optStr(u, "created_at"),
                followersCount = u.optInt("followers_count", 0),
                isFollowing = u.optBoolean("is_following", false),
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Level summary and session price of a specialist, read from
     * `get_specialist_level.php`.
     */
    suspend fun specialistLevel(specialistId: String, currency: String?): SpecialistLevel {
        if (specialistId.trim().isEmpty()) {
            return SpecialistLevel()
        }
        return try {
            val path = "/app/Api/get_specialist_level.php" +
                "?specialist=" + URLEncoder.encode(specialistId.trim(), "UTF-8") +
                "&currency=" + URLEncoder.encode(currency, "UTF-8")
            val d = get(path)
            // Any status other than "success" gives the default level.
            if (d.optStr("status") != "success") {
                SpecialistLevel()
            } else {
                // Missing keys fall back to level 1, a range of 0..99, a next threshold of 100 and
                // 50 minutes. Empty currency fields fall back to GBP with "£".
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
                // A missing settings object returns the defaults, whose hours (15 to 19) differ
                // from the 8 and 22 used below for missing keys.
                val s = d.optJSONObject("settings")
                    ?: return SpecialistSettings()
                // breaks may arrive as a JSONArray or as JSON text; entries may be {start,end} objects,
                // strings like "12-13", numbers or [start, end] pairs
                val rawBrk = s.opt("breaks")
                // A string value is parsed as a JSON array; text that does not parse gives no
                // breaks.
                val brkArr: JSONArray? = when (rawBrk) {
                    is JSONArray -> rawBrk
                    is String -> try { JSONArray(rawBrk) } catch (_: Exception) { null }
                    else -> null
                }
                // Numbers keep their text, so 12 stays "12", and a two-element array [13, 14]
                // gives "13-14". Arrays of any other length and other types are dropped, and empty
                // strings are removed at the end.
                val breaks = if (brkArr == null) emptyList() else {
                    (0 until brkArr.length()).mapNotNull { i ->
                        when (val v = brkArr.opt(i)) {
                            is JSONObject -> {
                                // Object entries take the first two characters of start and end as
                                // hours: {"start":"12:00","end":"13:30"} gives "12-13". An entry
                                // whose hours do not parse is dropped.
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
                // -1 marks an absent week_off. A present week_offs array wins, even when it is
                // empty.
                val singleOff = s.optInt("week_off", -1)
                val weekOffs = mutableSetOf<Int>()
                // Weekday values are stored as given; duplicates collapse in the set.
                if (offsArr != null) for (i in 0 until offsArr.length()) weekOffs.add(offsArr.optInt(i))
                else if (singleOff != -1) weekOffs.add(singleOff)

                // The constructor is positional, so the order has to match SpecialistSettings.
                SpecialistSettings(
                    s.optStr("specializations"),
                    s.optStr("qualification"),
                    s.opt("years_experience").let {
                        // Whole numbers and strings are kept; a decimal, null or any other type
                        // gives "".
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
            // Any failure gives the class defaults.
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
            // Any status other than "success" gives an empty page with total 0.
            if (d.optStr("status") != "success") return RatingsPage()
            // Without a ratings array the total is still kept.
            val arr = d.optJSONArray("ratings") ?: return RatingsPage(d.optInt("total", 0))
            val list = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // rating is read as an integer, 0 when missing.
                SpecialistRating(
                    o.optStr("id"),
                    o.optStr("user_name"),
                    o.optStr("user_pic"),
                    o.optInt("rating", 0),
                    o.optStr("comment"),
                    o.optStr("created_at")
                )
            }
            // total defaults to the number of parsed rows.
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
            // A guest gets no booking days, the same as a failure.
            if (d.optStr("status") == "not_logged_in") return emptyMap()
            if (d.optStr("status") != "success") return emptyMap()
            val arr = d.optJSONArray("bookings") ?: d.optJSONArray("data") ?: return emptyMap()
            val out = LinkedHashMap<String, BookingDay>()
            for (i in 0 until arr.length()) {
                val raw = arr.optJSONObject(i) ?: continue
                val st = raw.optStr("status")
                // Only the four listed statuses mark a day; other rows are skipped.
                if (st !in listOf("selected", "pending", "confirmed", "completed")) continue
                val date = raw.optStr("date").take(10)
                // Dates shorter than 10 characters are skipped.
                if (date.length != 10) continue
                // The first booking seen for a day sets its status; later ones only add hours. Two
                // bookings on one day at hours 10 and 14 give one entry with hours {10, 14}. A
                // missing hour adds -1.
                val existing = out[date] ?: BookingDay(date, st)
                out[date] = existing.copy(hours = existing.hours + raw.optInt("hour", -1))
            }
            // LinkedHashMap keeps the days in the server's order.
            out
        } catch (_: Exception) {
            emptyMap()
        }
    }

    suspend fun createPendingBookingsBatch(
        specialistId: String,
        date: String,
        hour: Int,
        sessionType: String = "video",
    ): PendingBatchResult {
        return try {
            // The token is fetched before the inputs are checked.
            val token = csrf()
            // The specialist id must parse as a positive integer: "12" works, while "abc" or "0"
            // fails without a request.
            val sid = specialistId.trim().toIntOrNull() ?: 0
            if (sid <= 0 || date.isBlank()) {
                return PendingBatchResult(false, msg = "بيانات الجلسة غير صالحة")
            }
            // One session per call, sent as a one-element sessions array. The client time zone is
            // fixed in the body.
            val sessionObj = JSONObject()
                .put("date", date)
                .put("hour", hour)
                .put("type", sessionType)
            val body = JSONObject()
                .put("specialist_id", sid)
                .put("sessions", JSONArray().put(sessionObj))
                .put("client_timezone", "Africa/Cairo")
            val res = postJson("/app/Api/create_pending_bookings_batch.php", body, token)
            // The session counts as gone on HTTP 401, status session_expired or message
            // not_logged_in.
            if (res.optInt("_http", 200) == 401 ||
                res.optStr("status") == "session_expired" ||
                res.optStr("message") == "not_logged_in"
            ) {
                csrfToken = null
                throw AuthRequired()
            }
            if (res.optStr("status") == "success") {
                // A missing final_amount reads 0.0, which also marks the booking as free.
                PendingBatchResult(
                    ok = true,
                    orderId = res.optStr("order_id"),
                    finalAmount = res.optDouble("final_amount", 0.0),
                    bookingIdsStr = res.optStr("booking_ids_str"),
                    isFree = res.optBoolean("free_session", false) || res.optDouble("final_amount", 0.0) == 0.0,
                    msg = res.optStr("message").ifEmpty { "تم تسجيل حجز الجلسة بنجاح" },
                )
            } else {
                // The failure text comes from error, then message, then a fixed Arabic text.
                PendingBatchResult(
                    false,
                    msg = res.optStr("error").ifEmpty {
                        res.optStr("message").ifEmpty { "الموعد غير متاح حالياً" }
                    },
                )
            }
        } catch (e: AuthRequired) {
            // AuthRequired passes to the caller; other exceptions become a failed result.
            throw e
        } catch (e: Exception) {
            PendingBatchResult(false, msg = e.message ?: "تعذر إتمام حجز الموعد")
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
            // A new idempotency key is made on every call, so each call counts as a separate
            // request.
            val idempotencyKey = UUID.randomUUID().toString()
            // The contact number falls back to the sender phone when empty. The token goes both as
            // a form field and as a header.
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
            // Only "success" counts. Both outcomes fall back to fixed Arabic messages when the
            // server sends none.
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

    suspend fun saveBooking(specialistId: String, date: String, hour: Int): Pair<Boolean, String> =
        try {
            val token = csrf()
            val params = mapOf("specialist_id" to specialistId.trim(), "date" to date, "hour" to hour.toString())
            val j = postForm("/app/Api/save_booking.php", params, mapOf("X-CSRF-Token" to token))
            val st = optStr(j, "status")
            // session_expired, not_logged_in or a body code of 401 clears the token and throws.
            if (st == "session_expired" || st == "not_logged_in" || j.optInt("code", 200) == 401) {
                csrfToken = null; throw AuthRequired()
            }
            // Either status "ok" or ok true counts. The success message is always the fixed Arabic
            // text, not the server's.
            val ok = st == "ok" || j.optBoolean("ok", false)
            if (ok) Pair(true, "تم الحجز بنجاح")
            else Pair(false, optStr(j, "error").ifEmpty { optStr(j, "message").ifEmpty { "تعذر إتمام الحجز" } })
        } catch (e: AuthRequired) { throw e }
        catch (e: Exception) { Pair(false, e.message ?: "تعذر إتمام الحجز") }

    /**
     * Both checks run before any request: blank content, and an evaluation without a positive
     * rating.
     */
    suspend fun publishSpecialistPost(specialistId: String, category: String, content: String, rating: Int): Pair<Boolean, String> {
        if (content.isBlank()) return Pair(false, "اكتب ما يدور في ذهنك أولاً")
        if (category == "evaluation" && rating <= 0) return Pair(false, "اختر تقييمك أولاً")
        return try {
            val token = csrf()
            // linkedMapOf keeps the field order in the form body. mentioned_specialist_id carries
            // the specialist, and is_anonymous is always 0.
            val params = linkedMapOf(
                "category" to category,
                "content" to content,
                "mentioned_specialist_id" to specialistId.trim(),
                "is_anonymous" to "0",
            )
            if (category == "evaluation") params["rating"] = rating.toString()
            // This posts a form to /app/Api/save_post.php, while savePost sends multipart to
            // /api/save_post.php.
            val j = postForm("/app/Api/save_post.php", params, mapOf("X-CSRF-Token" to token))
            val st = optStr(j, "status")
            if (st == "session_expired" || j.optInt("code", 200) == 401) {
                csrfToken = null; throw AuthRequired()
            }
            // Status "ok", ok true or success true all count.
            val ok = st == "ok" || j.optBoolean("ok", false) || j.optBoolean("success", false)
            if (ok) Pair(true, "تم إرسال منشورك بنجاح")
            else Pair(false, optStr(j, "message").ifEmpty { "تعذر إرسال المنشور" })
        } catch (e: AuthRequired) { throw e }
        catch (e: Exception) { Pair(false, e.message ?: "تعذر إرسال المنشور") }
    }

    /** Fetch content created by a specific specialist. */
    suspend fun specialistContent(specialistId: String, limit: Int = 40): List<ContentPost> {
        if (specialistId.trim().isEmpty()) return emptyList()
        return try {
            // The server does not filter by specialist. Up to limit items of every type are
            // fetched and filtered here, so fewer than limit, or none, may belong to the
            // specialist.
            val json = get("/app/Api/get_content.php?type=all&limit=$limit")
            if (optStr(json, "status") != "success") return emptyList()
            val arr = json.optJSONArray("content") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // created_by must equal the trimmed id exactly.
                if (optStr(o, "created_by") != specialistId.trim()) return@mapNotNull null
                // "**" at the start and end of a title is stripped, then the title is trimmed.
                ContentPost(
                    o.optInt("id"),
                    optStr(o, "title").removePrefix("**").removeSuffix("**").trim(),
                    optStr(o, "description"),
                    optStr(o, "thumbnail"),
                    optStr(o, "type"),
                    optStr(o, "created_at"),
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Report a marketing-link visit for a specialist. Fire and forget. */
    suspend fun marketingVisit(specialistId: String) {
        try {
            // The reply is not read; only an exception is swallowed.
            val params = mapOf("specialist_id" to specialistId.trim())
            postForm("/app/Api/marketing_visit.php", params)
        } catch (_: Exception) { /* failures are ignored */ }
    }

    /**
     * The professional-identity card image URL for a specialist. `exists` is only checked
     * against the server for numeric ids; any other id yields a card marked as missing.
     */
    suspend fun professionalIdentity(userId: String): IdentityCard {
        val id = userId.trim()
        // The uploads live on the site's own host, unless ellanex.base points the app elsewhere.
        val url = (System.getProperty("ellanex.base") ?: "https://app-host.example") + "/uploads/professional_identity/${id}_square.png"
        // Empty or non-numeric ids are never checked and come back with exists false; the URL is
        // still returned.
        if (id.isEmpty() || !id.all { it.isDigit() }) return IdentityCard(false, url)
        return withContext(Dispatchers.IO) {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                // A HEAD request fetches only headers; exists is true only for status 200.
                conn.requestMethod = "HEAD"
                try {
                    IdentityCard(conn.responseCode == HttpURLConnection.HTTP_OK, url)
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Any network error reports the card as missing.
                IdentityCard(false, url)
            }
        }
    }

    // ============================================================
    // SESSION COPILOT (tips, suggested tools, talk ratio)
    // ============================================================

    suspend fun fetchSessionCopilot(room: String): SessionCopilotState? {
        return try {
            val r = room.trim()
            if (r.isEmpty()) return null
            val root = get("/api/session_copilot.php?action=get_state&room=" + URLEncoder.encode(r, "UTF-8"))
            // success must be present and true; otherwise there is no state.
            if (!root.optBoolean("success")) return null
            val data = root.optJSONObject("data") ?: return null

            val sayThis = mutableListOf<String>()
            // Each string list may be absent. JSON nulls inside become "".
            val sayArr = data.optJSONArray("say_this")
            if (sayArr != null) for (i in 0 until sayArr.length()) sayThis.add(sayArr.optStr(i))
            val askThis = mutableListOf<String>()
            val askArr = data.optJSONArray("ask_this")
            if (askArr != null) for (i in 0 until askArr.length()) askThis.add(askArr.optStr(i))
            val clinicalNudges = mutableListOf<String>()
            val nudgeArr = data.optJSONArray("clinical_nudges")
            if (nudgeArr != null) for (i in 0 until nudgeArr.length()) clinicalNudges.add(nudgeArr.optStr(i))
            val suggestedTools = mutableListOf<CopilotTool>()
            val toolsArr = data.optJSONArray("suggested_tools")
            if (toolsArr != null) {
                for (i in 0 until toolsArr.length()) {
                    // Tool entries that are not objects are skipped. An empty analysis_result
                    // becomes null.
                    val o = toolsArr.optJSONObject(i) ?: continue
                    suggestedTools.add(CopilotTool(
                        o.optStr("slug"), o.optStr("title"),
                        o.optStr("reason"), o.optStr("category"),
                        o.optStr("url"),
                        o.optStr("analysis_result").ifEmpty { null },
                        o.optBoolean("share_link_sent", false)
                    ))
                }
            }
            val mets = data.optJSONObject("metrics")
            // metrics is null when the reply has no metrics object. Talk ratio and words per
            // minute are copied key by key.
            val metrics = if (mets != null) {
                val talkRatio = mutableMapOf<String, Double>()
                val ta = mets.optJSONObject("talk_ratio")
                if (ta != null) for (k in ta.keys()) talkRatio[k] = ta.optDouble(k, 0.0)
                val wpm = mutableMapOf<String, Int>()
                val wp = mets.optJSONObject("wpm")
                if (wp != null) for (k in wp.keys()) wpm[k] = wp.optInt(k, 0)
                ConversationMetrics(mets.optInt("total_words", 0), talkRatio, wpm, mets.optInt("questions_count", 0))
            } else null
            SessionCopilotState(sayThis, askThis, clinicalNudges, suggestedTools, metrics)
        } catch (e: Exception) { null }
    }

    suspend fun shareToolToSession(room: String, slug: String, title: String, url: String): Boolean {
        // An empty room or slug after trimming returns false without a request.
        if (room.trim().isEmpty() || slug.trim().isEmpty()) return false
        return try {
            // Sent as a form body.
            postForm("/api/session_copilot.php", mapOf(
                "action" to "send_tool_to_chat",
                "room" to room.trim(),
                "tool_slug" to slug.trim(),
                "tool_title" to title.trim(),
                "tool_url" to url.trim()
            ))
            // true only means the post completed; the reply body and HTTP status are not checked.
            true
        } catch (e: Exception) { false }
    }

    // Shares a suggested tool into the session chat by its slug; gives the tool's link once sent.
    suspend fun triggerShareTool(room: String, slug: String): String? {
        // Fetches the copilot state again and looks for the suggested tool whose
        // triggeredQuestionId, which is its slug, equals the given slug. No state or no match
        // gives null.
        val tool = fetchSessionCopilot(room)?.suggestedTools?.firstOrNull { it.triggeredQuestionId == slug }
            ?: return null
        // The URL is returned only when the share call reports true.
        return tool.url.takeIf { shareToolToSession(room, tool.slug, tool.titleAr, tool.url) }
    }

    // ============================================================
    // SESSION SUMMARY
    // ============================================================

    suspend fun fetchSessionSummary(room: String): SessionSummary? {
        return try {
            val r = room.trim()
            if (r.isEmpty()) return null
            val root = get("/api/session_copilot.php?action=get_summary&room=" + URLEncoder.encode(r, "UTF-8"))
            // success must be present and true.
            if (!root.optBoolean("success")) return null
            val data = root.optJSONObject("data") ?: return null
            val keyTopics = mutableListOf<String>()
            val topics = data.optJSONArray("key_topics")
            if (topics != null) for (i in 0 until topics.length()) keyTopics.add(topics.optStr(i))
            val actionItems = mutableListOf<String>()
            val actions = data.optJSONArray("action_items")
            if (actions != null) for (i in 0 until actions.length()) actionItems.add(actions.optStr(i))
            // An empty clinical summary becomes null, while the risk assessment stays "".
            SessionSummary(
                data.optStr("clinical_summary").ifEmpty { null },
                keyTopics,
                actionItems,
                data.optStr("risk_assessment")
            )
        } catch (e: Exception) { null }
    }

    // ============================================================
    // SESSION DETAILS (get_session_details.php)
    // ============================================================

    suspend fun fetchSessionDetails(bookingId: Int): SessionDetailsData? {
        if (bookingId <= 0) return null
        return try {
            val root = get("/api/get_session_details.php?booking_id=$bookingId")
            // Only status "success" with a data object gives details; everything else is null.
            if (root.optStr("status") != "success") return null
            val data = root.optJSONObject("data") ?: return null

            val actionItems = mutableListOf<String>()
            val topLevelActions = data.optJSONArray("action_items")
            if (topLevelActions != null) {
                for (i in 0 until topLevelActions.length()) {
                    actionItems.add(topLevelActions.optStr(i))
                }
            }

            val keyTopics = mutableListOf<String>()
            // Key topics come only from copilot_insights.
            val insights = data.optJSONObject("copilot_insights")
            val topics = insights?.optJSONArray("key_topics")
            if (topics != null) for (i in 0 until topics.length()) keyTopics.add(topics.optStr(i))

            // Prefer top-level action_items; fall back to the insights' list.
            if (actionItems.isEmpty()) {
                val insightActions = insights?.optJSONArray("action_items")
                if (insightActions != null) for (i in 0 until insightActions.length()) actionItems.add(insightActions.optStr(i))
            }

            val recording = data.optJSONObject("recording")
            // The recording URL is "" when there is no recording object.
            val recordingUrl = recording?.optStr("url").orEmpty()

            // booking_id falls back to the requested id, and booking_hour to -1.
            SessionDetailsData(
                data.optInt("booking_id", bookingId),
                data.optStr("booking_date"),
                data.optInt("booking_hour", -1),
                data.optStr("specialist_name"),
                data.optStr("client_name"),
                data.optStr("session_status"),
                data.optStr("booking_status"),
                data.optStr("started_at"),
                data.optStr("ended_at"),
                data.optStr("actual_duration"),
                recordingUrl,
                actionItems,
                keyTopics,
                insights?.optStr("clinical_summary").orEmpty(),
                insights?.optStr("risk_assessment").orEmpty()
            )
        } catch (e: Exception) { null }
    }

    // ============================================================
    // ENHANCED PROFILE (/app/Api/get_user_data_enhanced.php)
    // Returns full profile + follow-state + plan + cover/gender/age/contact info.
    // ============================================================

    suspend fun fetchEnhancedProfile(userId: Int? = null, userHandle: String? = null): UserEnhancedProfile {
        return try {
            // userId wins over userHandle when both are given. With neither, the request asks for
            // the signed-in user's own profile.
            val path = when {
                userId != null && userId > 0 -> "/app/Api/get_user_data_enhanced.php?id=$userId"
                !userHandle.isNullOrBlank() -> "/app/Api/get_user_data_enhanced.php?user=" + URLEncoder.encode(userHandle, "UTF-8")
                else -> "/app/Api/get_user_data_enhanced.php"
            }
            val root = get(path)
            // Fields are read from "user" when present, otherwise from the reply itself.
            val data = root.optJSONObject("user") ?: root
            // cachedUserId is whatever me() last stored; 0 before me() has run.
            val myId = cachedUserId
            val id = data.optInt("id", 0)
            // isOwner is true when the id matches a known non-zero user id, or when the call had
            // neither id nor handle.
            UserEnhancedProfile(
                id,
                data.optStr("name"),
                data.optStr("name_ar"),
                data.optStr("handle"),
                data.optStr("role").ifEmpty { "user" },
                data.optStr("bio"),
                data.optStr("profile_pic"),
                data.optStr("cover_photo"),
                data.optStr("gender"),
                data.optStr("age"),
                data.optStr("email"),
                data.optStr("whatsapp"),
                data.optStr("address"),
                data.optStr("plan").ifEmpty { "free" },
                data.optInt("followers_count", 0),
                data.optBoolean("is_following", false),
                (myId > 0 && id == myId) || (userId == null && userHandle == null)
            )
        } catch (e: Exception) { UserEnhancedProfile() }
    }

    /**
     * Fetches the post list: every post when userFilter is null or blank, otherwise one user's.
     * Maps the posts array of get_user_posts.php to UserPostItem.
     */
    suspend fun fetchUserPosts(userFilter: String?): List<UserPostItem> {
        return try {
            val path = if (userFilter.isNullOrBlank()) {
                "/app/Api/get_user_posts.php"
            } else {
                "/app/Api/get_user_posts.php?user=" + URLEncoder.encode(userFilter, "UTF-8")
            }
            val json = get(path)
            // A reply without a posts array gives an empty list.
            val arr: JSONArray = json.optJSONArray("posts") ?: return emptyList()
            (0 until arr.length()).mapNotNull { idx ->
                val o = arr.optJSONObject(idx) ?: return@mapNotNull null
                UserPostItem(
                    id = o.optInt("id"),
                    content = o.optStr("content"),
                    category = o.optStr("category"),
                    image = o.optStr("image"),
                    // audio is used when audio_url is empty
                    audioUrl = o.optStr("audio_url").ifEmpty { o.optStr("audio") },
                    // Without likes_count / comments_count, the other keys are read too
                    likesCount = o.optInt("likes_count", o.optInt("likes", 0)),
                    commentsCount = o.optInt("comments_count", o.optInt("comments", 0)),
                    createdAt = o.optStr("created_at"),
                    userName = o.optStr("user_name"),
                    userAvatar = o.optStr("user_avatar")
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** My own personal notes. */
    suspend fun fetchPersonalNotes(): List<PersonalNoteItem> {
        return try {
            val json = get("/app/Api/personal_notes.php?action=list")
            val arr = json.optJSONArray("notes") ?: return emptyList()
            (0 until arr.length()).mapNotNull { idx ->
                val o = arr.optJSONObject(idx) ?: return@mapNotNull null
                // Missing type, priority and status fall back to plan, medium and pending.
                PersonalNoteItem(
                    id = o.optInt("id"),
                    title = o.optStr("title"),
                    description = o.optStr("description"),
                    type = o.optStr("type").ifEmpty { "plan" },
                    priority = o.optStr("priority").ifEmpty { "medium" },
                    status = o.optStr("status").ifEmpty { "pending" },
                    progress = o.optInt("progress", 0),
                    tags = o.optStr("tags"),
                    createdAt = o.optStr("created_at")
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun createPersonalNote(
        title: String,
        description: String,
        type: String = "plan",
        priority: String = "medium",
        tags: String = ""
    ): Boolean {
        return try {
            // The action name is part of the JSON body; this endpoint takes list, create, update
            // and delete.
            val data = JSONObject().apply {
                put("action", "create")
                put("title", title)
                put("description", description)
                put("type", type)
                put("priority", priority)
                put("tags", tags)
            }
            // Success means status "success". Failures, exceptions included, give false.
            val res = postJson("/app/Api/personal_notes.php", data)
            res.optStr("status") == "success"
        } catch (e: Exception) {
            false
        }
    }

    suspend fun updatePersonalNote(
        noteId: Int,
        title: String,
        description: String = "",
        type: String = "plan",
        priority: String = "medium",
        status: String = "pending",
        tags: String = ""
    ): Boolean {
        return try {
            // Every field is sent, so a call that leaves one out sends its default value.
            val data = JSONObject().apply {
                put("action", "update")
                put("note_id", noteId)
                put("title", title)
                put("description", description)
                put("type", type)
                put("priority", priority)
                put("status", status)
                put("tags", tags)
            }
            val res = postJson("/app/Api/personal_notes.php", data)
            res.optStr("status") == "success"
        } catch (e: Exception) {
            false
        }
    }

    /** For changing only the status, such as a done / not done toggle. */
    suspend fun updatePersonalNoteStatus(note: PersonalNoteItem, newStatus: String): Boolean =
        updatePersonalNote(
            noteId = note.id,
            title = note.title,
            description = note.description,
            type = note.type,
            priority = note.priority,
            status = newStatus,
            tags = note.tags
        )

    suspend fun deletePersonalNote(noteId: Int): Boolean {
        return try {
            // Only the action and the note id are sent.
            val data = JSONObject().apply {
                put("action", "delete")
                put("note_id", noteId)
            }
            val res = postJson("/app/Api/personal_notes.php", data)
            res.optStr("status") == "success"
        } catch (e: Exception) {
            false
        }
    }

    suspend fun checkOtaUpdate(clientPatch: Int): UpdateCheckResult {
        return withContext(Dispatchers.IO) {
            try {
                // The client's patch number is sent as current_version.
                val json = get("/app/Api/check_update.php?current_version=$clientPatch")
                val hasUpdate = json.optBoolean("has_update", false)
                val patchUrl = json.optStr("patch_url")
                val version = json.optStr("version")
                // Counts as an update only when has_update is true and patch_url is not empty
                val resolved = hasUpdate && patchUrl.isNotEmpty()
                // The other result fields keep their defaults. patchUrl and version are passed on
                // even when there is no update.
                UpdateCheckResult(
                    hasUpdate = resolved,
                    patchUrl = patchUrl,
                    version = version,
                    changelog = json.optStr("changelog")
                )
            } catch (e: Exception) {
                // Any failure reads as no update.
                UpdateCheckResult(hasUpdate = false)
            }
        }
    }

    /** Fetches the patch body on the IO thread. */
    suspend fun fetchOtaPatch(patchUrl: String): JSONObject {
        // patchUrl is appended to BASE like every get() path, so it has to be a path on the API
        // host, and the body has to be a JSON object.
        return withContext(Dispatchers.IO) {
            get(patchUrl)
        }
    }

    data class Banner(
        val code: String,
        val title: String,
        val subtitle: String
    )

    data class BarTab(val id: String, val title: String, val icon: String,
                      val visible: Boolean, val order: Int)
    data class BarsConfig(val version: Int, val topbar: TopBarCfg,
                          val tabs: List<BarTab>, val postsPerTool: Int)
    data class Booking(val id: Int, val date: String, val hour: Int,
                       val status: String, val withName: String, val withPic: String,
                       val specId: Int = 0)
    /**
     * hours holds every booked hour of the day; status is the first one seen.
     */
    data class BookingDay(val date: String, val status: String, val hours: Set<Int> = emptySet())
    // Section key: "3d" when the title contains "3D", otherwise "test" or "tool" by category.
    data class CatalogTool(val slug: String, val title: String, val avatar: String, val category: String) {
        /**
         * The check is case-sensitive, so a title containing "3d" does not count.
         */
        val is3D get() = title.contains("3D")
        val section get() = if (is3D) "3d" else (if (category == "test") "test" else "tool")
    }
    data class ChatActionResult(val ok: Boolean, val expired: Boolean = false)

    /**
     * createdAt is text from the thread endpoint and is "" for messages built from a send reply,
     * where only createdAtTs is set.
     */
    data class ChatMessage(
        val id: Int,
        val fromId: Int,
        val text: String,
        val createdAt: String,
        val status: String,
        val fromName: String,
        val fromAvatar: String,
        val replyToText: String,
        val replyToSender: String,
        val pinned: Boolean,
        val starred: Boolean,
        val reactions: List<String> = emptyList(),
        val createdAtTs: Long = 0L,
        val voiceUrl: String = "",
        val replyToId: Int = 0,
        val attachmentUrl: String = "",
        val toolUrl: String = "",
        val toolTitle: String = "",
        val isEdited: Boolean = false,
    )

    /**
     * remaining holds remaining_messages from the thread reply.
     */
    data class ChatQuota(
        val status: String,
        val remaining: Int
    )

    /**
     * expired marks a session error as detected by the sender. message holds the server's text or
     * a short code such as empty_message.
     */
    data class ChatSendResult(
        val ok: Boolean,
        val expired: Boolean = false,
        val message: String = "",
        val sentMessage: ChatMessage? = null,
    )

    data class ContentItem(
        val id: Int,
        val title: String,
        val description: String,
        val thumb: String,
        val type: String,           // 'article' | 'podcast' | 'video' | 'book'
        val duration: String,
        val views: Int,
        val publisherName: String,
        val publisherAvatar: String,
        val publisherHandle: String,
        val slug: String,
        val slugEn: String,
        val createdAt: String
    ) {
        /**
         * غير المقالات التي لها ناشر ورابط إنجليزي تُفتح في صفحة البث،
         * وإلا صفحة المحتوى بالـ slug.
         */
        val path: String
            get() = when {
                // Example: a video with publisherHandle "h" and slugEn "v" opens "/watch/h/v", an
                // article with slug "s" opens "/content/s", and without a slug the path is
                // "/content/".
                type != "article" && slugEn.isNotEmpty() && publisherHandle.isNotEmpty() ->
                    "/watch/${publisherHandle}/${slugEn}"
                slug.isNotEmpty() -> "/content/${slug}"
                else -> "/content/"
            }
        /**
         * url always uses the content portal host, independent of BASE.
         */
        val url: String get() = "https://media-portal.example$path"

        /**
         * Types not listed show the article label.
         */
        val typeAr: String get() = when (type) {
            "article" -> "مقال"
            "podcast" -> "بودكاست"
            "video" -> "فيديو"
            "book" -> "كتاب"
            else -> "مقال"
        }

        /**
         * Absolute http(s) thumbnails are kept, relative paths get the portal host prefixed, and
         * an empty value stays empty.
         */
        val thumbUrl: String get() = when {
            thumb.isEmpty() -> ""
            thumb.startsWith("http") -> thumb
            else -> "https://media-portal.example${thumb}"
        }
    }

    data class ContentPage(val items: List<ContentItem>, val hasMore: Boolean)

    /** منشور واحد */
    data class ContentPost(
        val id: Int,
        val title: String,
        val description: String,
        val thumbnail: String,
        val type: String,
        val createdAt: String
    )

    /** محادثة في صندوق الرسائل. */
    data class Conversation(
        val id: Int,
        val type: String,
        val title: String,
        val lastMessage: String,
        val lastAt: String,
        val otherId: Int,
        val otherName: String,
        val otherPic: String,
        val online: Boolean = false,
        val lastAtTs: Long = 0L,
        val sessionId: Int = 0,
        val handle: String = ""
    )

  data class Hero(val title: String, val subtitle: String, val cta: String)
  /**
   * talkRatio and wpm keep the keys from the reply.
   */
  data class ConversationMetrics(val totalWords: Int, val talkRatio: Map<String, Double>, val wpm: Map<String, Int>, val questionsCount: Int)
  /**
   * titleAr and descriptionAr hold the reply's title and reason fields.
   */
  data class CopilotTool(
    val slug: String, val titleAr: String, val descriptionAr: String, val category: String, val url: String,
    val analysisResult: String? = null, val shareLinkSent: Boolean = false
  ) {
    /**
     * ToolType.fromCategory decides the type, and the label comes from it.
     */
    val toolType: ToolType get() = ToolType.fromCategory(category)
    val toolLabelAr: String get() = toolType.labelAr
    // A tool is shared into the session by its slug.
    val triggeredQuestionId: String get() = slug
  }
  data class EnhancedUser(val id: String, val name: String, val nameAr: String, val handle: String, val bio: String, val profilePic: String, val coverPhoto: String, val role: String, val specialization: String, val createdAt: String, val followersCount: Int, val isFollowing: Boolean)
  data class FollowResult(val following: Boolean, val followersCount: Int)

  data class DashboardTransactionItem(
      val id: String = "", 
      val totalAmount: Double = 0.0,
      val netAmount: Double = 0.0,
      val status: String = "",
      val createdAt: String = "",
      val type: String = ""
  )

    /** Platform counts with their display labels. */
    data class HomeStats(val users: Int, val specialists: Int, val sessions: Int, val scales: Int, val labels: Map<String,String>)

    /** The whole landing page. */
    data class HomeData(
        val banner: Banner?,
        val hero: Hero,
        val noor: Noor,
        val stats: HomeStats?,
        val whyTitle: String,
        val whyItems: List<String>,
        val whyClosing: String,
        val showcaseTitle: String,
        val showcase: List<ToolItem>,
        val specialistsTitle: String,
        val trust: List<TrustItem>,
        val postsTitle: String,
        val stepsTitle: String,
        val steps: List<StepItem>,
        val toolsTitle: String,
    )

    /** The guest/user identity. */
    data class Me(val name: String, val avatar: String, val handle: String, val role: String, val plan: String, val guest: Boolean)

    /** Identity card: whether it exists and where it lives. */
    data class IdentityCard(val exists: Boolean, val url: String)

    /** Result of a like/unlike toggle. */
    data class LikeResult(val liked: Boolean, val count: Int)

    /** LiveKit join info. */
    data class LivekitInfo(val token: String = "", val url: String = "", val room: String = "", val kind: String = "video", val bookingId: Int = 0, val convId: Int = 0)

    data class Noor(val title: String, val subtitle: String, val online: Boolean)

    data class Notif(
        val id: Int,
        val title: String,
        val message: String,
        val time: String,
        val read: Boolean,
        val type: String = "",       // الحقل الخام type
        val category: String = "",   // مهم / تفاعل / إعلان
        val action: String = "",
        val link: String = ""        // رابط الإجراء إن وُجد
    ) {
        // Matching is by substring or by exact type. Type "Booking" lowercases to "booking" and
        // counts as important, as do session and missed_call.
        val isImportant: Boolean get() =
            category.lowercase().contains("important") || type.lowercase().contains("important") || category.contains("مهم") ||
            type.lowercase() == "session" || type.lowercase() == "booking" || type.lowercase() == "missed_call"
        // Comments, messages, likes, follows and mentions count, plus any item whose action is
        // comment.
        val isInteraction: Boolean get() =
            category.lowercase().contains("interaction") || type.lowercase().contains("interaction") || category.contains("تفاعل") ||
            type.lowercase() == "comment" || type.lowercase() == "message" || type.lowercase() == "like" || type.lowercase() == "follow" || type.lowercase() == "mention" || action.lowercase() == "comment"
        // The Arabic words are matched in category only, as given.
        val isAnnouncement: Boolean get() =
            category.lowercase().contains("announce") || type.lowercase().contains("announce") || category.contains("إعلان") || category.contains("تحديث")
    }

    /**
     * The no-argument value, with success false, is what guests and failures receive.
     */
    data class NotifStats(val success: Boolean = false, val total: Int = 0, val unread: Int = 0, val archived: Int = 0)

    // نتيجة دفعة واحدة
    data class PendingBatchResult(
        val ok: Boolean,
        val orderId: String = "",
        val finalAmount: Double = 0.0,
        val bookingIdsStr: String = "",
        val isFree: Boolean = false,
        val msg: String = ""
    )

    // ── ملاحظاتي ──────────────────────────────────────────────────────────────

    data class PersonalNoteItem(
        val id: Int,
        val title: String,
        val description: String,
        val type: String,
        val priority: String,
        val status: String,
        val progress: Int,
        val tags: String,
        val createdAt: String
    )

    /**
     * The defaults describe an empty USD price for 50 minutes, with "$" as the symbol.
     */
    data class PriceInfo(
        val price: Double = 0.0,
        val currency: String = "USD",
        val symbol: String = "\$",
        val minutes: Int = 50,
        val priceEgp: Int = 0,
    )

    // ── API models ──────────────────────────────────────────────────────────

    data class PostComment(
        val id: Int,
        val name: String,
        val profilePic: String,
        val content: String,
        val createdAt: String,
    )

    /**
     * Every field after comments has a default, so posts built from a save reply carry no like
     * state or review data.
     */
    data class PostItem(
        val id: Int,
        val name: String,
        val avatar: String,
        val category: String,
        val content: String,
        val likes: Int,
        val comments: Int,
        val imagePath: String = "",
        val audioPath: String = "",
        val isAnonymous: Boolean = false,
        val likedByMe: Boolean = false,
        val timeText: String = "",
        val reviewRating: Int = 0,
        val specialistName: String = "",
        val specialistHandle: String = "",
    )

    data class PostsPage(val items: List<PostItem>, val hasMore: Boolean)

    data class SearchHit(
        val id: String,
        val type: String,
        val title: String,
        val desc: String,
        val url: String,
        val user: String,
    )

    data class RatingsPage(
        val total: Int = 0,
        val items: List<SpecialistRating> = emptyList(),
    )

    /**
     * soapSummary holds clinical_summary and is null when that is empty.
     */
    data class SessionSummary(
        val soapSummary: String?,
        val keyTopics: List<String>,
        val actionItems: List<String>,
        val riskAssessment: String,
    )

    data class SessionState(
        val canJoin: Boolean = false,
        val status: String = "",
        val sessionStatus: String = "",
        // Why the session can't be joined, in the server's words.
        val message: String = "",
    )

    data class SessionCopilotState(
        val sayThis: List<String>,
        val askThis: List<String>,
        val clinicalNudges: List<String>,
        val suggestedTools: List<CopilotTool>,
        val metrics: ConversationMetrics?,
    )

    /**
     * bookingHour is -1 when the reply lacks it.
     */
    data class SessionDetailsData(
        val bookingId: Int,
        val bookingDate: String,
        val bookingHour: Int,
        val specialistName: String,
        val clientName: String,
        val sessionStatus: String,
        val bookingStatus: String,
        val startedAt: String,
        val endedAt: String,
        val actualDuration: String,
        val recordingUrl: String,
        val actionItems: List<String>,
        val keyTopics: List<String>,
        val clinicalSummary: String,
        val riskAssessment: String,
    )

    // ── Specialist filter criteria ────────────────────────────
    data class SpecFilter(
        val specialization: String = "",
        val minRating: Double = 0.0,
        val priceRange: String = "",
        val genderMode: String = "any",
        val instant: Boolean = false,
    )

    // ── Specialist dashboard ─────────────────────────────────

    data class SpecialistBookingItem(
        val id: String = "",
        val bookingDate: String = "",
        val bookingHour: Int = 0,
        val status: String = "",
        val sessionType: String = "",
        val clientName: String = "",
        val clientPic: String = ""
    )

    /**
     * A no-argument instance is an empty dashboard: zero figures, no sessions, no transactions
     * and no supervisor, so nothing that was not loaded shows as real. A trainee's required hours
     * default to 100.
     */
    data class SpecialistDashboardData(
        val totalRevenue: Double = 0.0,
        val completedSessions: Int = 0,
        val pendingSessions: Int = 0,
        val avgRating: Double = 0.0,
        val ratingCount: Int = 0,
        val availableBalance: Double = 0.0,
        val role: String = "specialist",
        val traineeHoursCompleted: Int = 0,
        val traineeHoursTotal: Int = 100,
        val supervisorName: String = "",
        val supervisorHandle: String = "",
        val supervisorAvatar: String = "",
        val upcoming: List<SpecialistBookingItem> = emptyList(),
        val today: List<SpecialistBookingItem> = emptyList(),
        val transactions: List<DashboardTransactionItem> = emptyList()
    )

    /** الأخصائي الكامل (بروفايل المختص). */
    data class SpecialistDetails(
        val id: String,
        val name: String,
        val nameAr: String,
        val role: String,
        val handle: String,
        val profilePic: String,
        val coverPhoto: String,
        val bio: String,
        val verificationStatus: String,
        val roleLabel: String,
        val isTrainee: Boolean,
        val qualification: String = "",
        val experience: String = "",
        val languages: List<String> = emptyList(),
        val specializations: List<String> = emptyList(),
        val rating: Double = 0.0,
        val ratingCount: Int = 0,
        val ratingScaleMax: Int = 5,
        val sessions: Int = 0,
        val trustScore: Int = 0,
        val level: Int = 0,
        val availability: String = "",
        val clinic: String = "",
        val profileUrl: String = "",
        val priceUsd: Double = 0.0,
        val priceEgp: Int = 0,
        val sessionMinutes: Int = 50,
        val specialty: String = ""
    ) {
        // The Arabic name is preferred when it is present.
        val displayName: String get() = nameAr.ifEmpty { name }
        // Only the exact status "approved" counts.
        val verified: Boolean get() = verificationStatus == "approved"
        // Compared without regard to case.
        val online: Boolean get() = availability.equals("online", ignoreCase = true)
        // Whole prices show without decimals, so 25.0 gives "25" and 17.5 gives "17.5". Formatting
        // uses the default locale, so the decimal separator can differ. Zero gives "".
        val priceLabel: String
            get() = if (priceUsd > 0.0) "تبدأ من ${if (priceUsd % 1.0 == 0.0) priceUsd.toInt() else "%.1f".format(priceUsd)} USD / جلسة" else ""

    }

    // A specialist's profile fields and the labels and badges computed from them.
    data class SpecialistItem(
        val id: String,
        val name: String,
        val handle: String,
        val pic: String,
        val spec: String,
        val rating: Double = 0.0,
        val ratingCount: Int = 0,
        val experience: String = "",
        val qualification: String = "",
        val sessions: Int = 0,
        val availability: String = "",
        val verified: Boolean = false,
        val trainee: Boolean = false,
        val roleLabel: String = "",
        val priceUsd: Double = 0.0,
        val levelNum: Int = 0,
        val trustPct: Int = 0,
        val priceEgp: Int = 0,
        val instantStatus: String = "",
        val badges: List<String> = emptyList(),
        val shortBio: String = "",
        val country: String = "",
        val clinicAddress: String = "",
    ) {
        val online: Boolean get() = availability.equals("online", ignoreCase = true)
        /**
         * Only the exact value "available" shows the badge.
         */
        val instantBadge: Boolean get() = instantStatus == "available"
        /**
         * top_rated is checked first, so an item with both badges shows that one.
         */
        val qualityBadge: String? get() = when {
            badges.contains("top_rated") -> "الأعلى تقييمًا"
            badges.contains("fast_responder") -> "سريع الاستجابة"
            else -> null
        }
        /**
         * Empty parts are dropped, so a country alone gives just the country, without a separator.
         */
        val locationLine: String get() = listOf(clinicAddress.trim(), country.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" • ")
        /**
         * The text is split on the Arabic comma, slash, hyphen and comma: "a/b - c" gives ["a",
         * "b", "c"].
         */
        val tags: List<String> get() = spec
            .split('،', '/', '-', ',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        val verifyUrl: String get() = "https://specialists.example/verify/$handle"
        /**
         * Only positive EGP prices get a label.
         */
        val priceEgpLabel: String get() = if (priceEgp > 0) "تبدأ من $priceEgp ج.م" else ""
        /**
         * Ranges from 0 to 2: one for verification and one for a stated qualification.
         */
        val verifyBadgeCount: Int get() = (if (verified) 1 else 0) + (if (qualification.isNotEmpty()) 1 else 0)
        /**
         * Same formatting as SpecialistDetails.priceLabel. The negated check also returns "" for
         * NaN.
         */
        val priceLabel: String get() {
            if (!(priceUsd > 0.0)) return ""
            val isIntegerValue = priceUsd % 1.0 == 0.0
            val amount = if (isIntegerValue) priceUsd.toInt().toString() else "%.1f".format(priceUsd)
            return "تبدأ من $amount USD / جلسة"
        }
    }

    // مستوى الاختصاصي: النقاط والليفل والسعر
    data class SpecialistLevel(
        val roleLabel: String = "",
        val isTrainee: Boolean = false,
        val totalPoints: Int = 0,
        val level: Int = 1,
        val levelMin: Int = 0,
        val levelMax: Int = 99,
        val nextThreshold: Int = 100,
        val price: Double = 0.0,
        val priceEgp: Int = 0,
        val currency: String = "GBP",
        val symbol: String = "\u00A3",
        val minutes: Int = 50
    ) {
        // تقدم الرحلة داخل الليفل الحالي (0..1)
        val progress: Float
            get() {
                // Example: levelMin 100, levelMax 200 and 150 points give 0.5. Points below the
                // minimum give 0, points above the maximum give 1, and an empty or inverted range
                // gives 0.
                val span = levelMax - levelMin
                if (span <= 0) return 0f
                return ((totalPoints - levelMin).coerceAtLeast(0).toDouble() / span)
                    .toFloat().coerceIn(0f, 1f)
            }

        // السعر للعرض: "£17.5 ≈ 900 ج.م"
        val priceLine: String
            get() = if (price <= 0) "" else
                "$symbol${if (price % 1.0 == 0.0) price.toInt().toString()
                    else String.format("%.1f", price)} ≈ $priceEgp ج.م"
    }

    // منشور اختصاصي
    data class SpecialistPost(
        val id: Int,
        val userName: String,
        val userPic: String,
        val isAnonymous: Boolean,
        val categoryLabel: String,
        val content: String,
        val image: String,
        val audio: String,
        val likesCount: Int,
        val commentsCount: Int,
        val timeText: String
    )

    // تقييم اختصاصي (نجوم + تعليق)
    data class SpecialistRating(
        val id: String,
        val userName: String,
        val userPic: String,
        val rating: Int,
        val comment: String,
        val createdAt: String
    )

    // مراجعة اختصاصي (تقييم + تعليق)
    data class SpecialistReview(
        val rating: Double,
        val comment: String,
        val createdAt: String,
        val userName: String,
        val userPic: String
    )

    private val TAG = "AppDebug"

    data class Slot(
        val startAt: String,
        val day: String,
        val dateLabel: String,
        val time: String,
        val isFri: Boolean = false,
        val meetingLink: String = "",
        val specialistName: String = "",
        val specialtyLabel: String = "",
        val sessionType: String = "",
        val score: Int = 0
    ) {
        /**
         * Voice sessions count here as well as video sessions.
         */
        val isVideoSession: Boolean get() = sessionType == "video" || sessionType == "voice"
    }

    data class Action(val icon: String, val label: String, val color: String, val url: String)
    data class CommunityPost(val title: String, val body: String, val url: String)

    data class HomeResult(val data: HomeData?, val error: String?)

    /**
     * These defaults, with hours 15 to 19, are what a failed settings load returns.
     */
    data class SpecialistSettings(
        val specializations: String = "",
        val qualification: String = "",
        val yearsExperience: String = "",
        val languages: String = "",
        val shortBio: String = "",
        val clinicAddress: String = "",
        val workStart: Int = 15,
        val workEnd: Int = 19,
        val breaks: List<String> = emptyList(),
        val weekOffs: Set<Int> = emptySet(),
        val sessionDuration: Int = 50,
        val preferredSessionType: String = "video",
        val offlineBookingEnabled: Boolean = false
    ) {
        /**
         * Split on the same separators as SpecialistItem.tags, with empty parts removed.
         */
        val languagesList: List<String> get() = languages.split('/', '،', ',', '-').map{ it.trim() }.filter{ it.isNotEmpty() }
        val sessionBadge: String get() = if (offlineBookingEnabled) "حجز أونلاين + عيادة" else "الحجز أونلاين (فيديو/صوت) فقط"
    }

    /**
     * subtitle and disclaimerText are null, not "", when the reply leaves them empty.
     */
    data class TestData(
        val slug: String,
        val title: String,
        val description: String,
        val testName: String,
        val subtitle: String?,
        val disclaimerText: String?,
        val specialistThreshold: Int = 10,
        val answers: List<String> = emptyList(),
        val sections: List<TestSection> = emptyList(),
        val explanations: List<TestExplanation> = emptyList(),
        val totalQuestions: Int = 0
    )

    data class TestExplanation(
        val maxScore: Int,
        val description: String
    )

    data class StepItem(
        val title: String,
        val desc: String
    )

  // A row of a user list; nothing reads its fields yet.
  class UserlistItem
  data class TopBarCfg(val search: Boolean, val bell: Boolean, val avatar: Boolean, val banner: Boolean)
  data class ToolItem(
    val id: String,
    val title: String,
    val desc: String,
    val category: String,
    val color: String
  )

  data class TestQuestion(
    val text: String,
    val reversed: Boolean = false
  )

  data class TestSection(
    val title: String,
    val icon: String = "",
    val questions: List<TestQuestion> = emptyList()
  )

  data class TrustItem(val title: String, val desc: String)

  /**
   * data holds the flattened keys built by traineeDraftLoad.
   */
  data class TraineeDraft(
    val version: Int,
    val step: Int,
    val data: Map<String, String>
  )

  data class TraineeStatus(
    val state: String,
    val requestId: Int,
    val version: Int
  )

  /**
   * checkOtaUpdate fills hasUpdate, patchUrl, version and changelog; the other fields keep their
   * defaults.
   */
  data class UpdateCheckResult(
    val hasUpdate: Boolean,
    val patchVersion: Int = 0,
    val clientPatchVersion: Int = 0,
    val title: String = "",
    val description: String = "",
    val sizeHuman: String = "",
    val sizeBytes: Int = 0,
    val changelog: String = "",
    val patchUrl: String = "",
    val apkUrl: String = "",
    val apkSizeHuman: String = "",
    val version: String = ""
  )

    // Nested data classes that describe a user's enhanced profile and a user's post item.

    data class UserEnhancedProfile(
        val id:            Int     = 0,
        val name:          String  = "",
        val nameAr:        String  = "",
        val handle:        String  = "",
        val role:          String  = "user",
        val bio:           String  = "",
        val profilePic:    String  = "",
        val coverPhoto:    String  = "",
        val gender:        String  = "",
        val age:           String  = "",
        val email:         String  = "",
        val whatsapp:      String  = "",
        val address:       String  = "",
        val plan:          String  = "free",
        val followersCount: Int   = 0,
        val isFollowing:   Boolean = false,
        val isOwner:       Boolean = false
    )

    data class UserPostItem(
        val id:            Int,
        val content:       String,
        val category:      String,
        val image:         String,
        val audioUrl:      String,
        val likesCount:    Int,
        val commentsCount: Int,
        val createdAt:     String,
        val userName:      String = "",
        val userAvatar:    String = ""
    )
}
