package com.ellanex.app

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object HomeApi {

    private fun parseSpecialistList(root: JSONObject): List<SpecialistItem> {
        // Accepts either "data" or "specialists" as the array; with neither, the result is empty.
        val arr = root.optJSONArray("data") ?: root.optJSONArray("specialists") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // A present avg_rating_public key wins even when it is not numeric, which gives 0.0
            // rather than falling back to rating.
            val rating = when {
                o.has("avg_rating_public") -> o.optDouble("avg_rating_public", 0.0)
                o.has("rating") -> o.optDouble("rating", 0.0)
                else -> 0.0
            }
            // Verified when the status is exactly "approved" or is_verified is true; levelNum and
            // levelPrice are 0 when the level object is missing.
            SpecialistItem(
                id = o.optStr("id"),
                name = o.optStr(if (o.has("display_name")) "display_name" else "name"),
                handle = o.optStr("handle"),
                pic = o.optStr(if (o.has("profile_pic")) "profile_pic" else "pic"),
                specialization = o.optStr("specialization"),
                rating = rating,
                ratingCount = o.optInt("rating_count", 0),
                years = o.optStr("years_experience"),
                qualification = o.optStr("qualification"),
                sessions = o.optInt("completed_sessions", 0),
                instantStatus = o.optStr("instant_status"),
                isVerified = o.optStr("verification_status") == "approved" || o.optBoolean("is_verified", false),
                isTrainee = o.optBoolean("is_trainee", false),
                roleLabel = o.optStr("role_label"),
                levelNum = o.optJSONObject("level")?.optInt("l", 0) ?: 0,
                trustScore = o.optInt("trust_score", 0),
                levelPrice = o.optJSONObject("level")?.optInt("price_egp", 0) ?: 0,
                levelInstant = o.optStr("instant_status"),
                badges = (o.optJSONArray("badges") ?: JSONArray()).let { arr ->
                    (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeIf { it.isNotEmpty() } }
                },
                shortBio = o.optStr("short_bio"),
                country = o.optStr("country"),
                clinic = o.optStr("clinic_address"),
            )
        }
    }

    suspend fun posts(limit: Int = 6): List<PostItem> {
        return try {
            val root = get("/app/Api/get_posts.php?limit=$limit")
            val arr = root.optJSONArray("data") ?: root.optJSONArray("posts") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Count keys with a _count suffix take precedence when present; author and avatar
                // fall back only when the first value is empty; anonymous only when is_anonymous
                // equals 1.
                PostItem(
                    id = o.optInt("id"),
                    author = o.optStr("name").ifEmpty { o.optStr("user_name") },
                    avatar = o.optStr("profile_pic").ifEmpty { o.optStr("user_pic") },
                    category = o.optStr("category"),
                    content = o.optStr("content"),
                    likes = if (o.has("likes_count")) o.optInt("likes_count") else o.optInt("likes"),
                    comments = if (o.has("comments_count")) o.optInt("comments_count") else o.optInt("comments"),
                    image = o.optStr("image_path"),
                    audio = o.optStr("audio_path"),
                    anonymous = o.optInt("is_anonymous") == 1,
                    likedByMe = o.optBoolean("liked_by_me", false),
                    date = o.optStr("created_at"),
                )
            }
        } catch (e: Exception) {
            // Network and parse failures both give an empty list, so callers cannot tell failure
            // from no posts.
            emptyList()
        }
    }

    suspend fun tools(): List<ToolItem> {
        return try {
            val root = get("/api/mobile_tools.php")
            // At most the first 12 tools are kept; icon and url are always left blank here.
            val arr = root.optJSONObject("data")?.optJSONArray("tools") ?: return emptyList()
            (0 until minOf(arr.length(), 12)).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                ToolItem(
                    slug = o.optStr("slug"),
                    title = o.optStr("title"),
                    icon = "",
                    category = o.optStr("category"),
                    url = "",
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun fetchTestData(slug: String): TestData? {
        // Strips at most one slash from each end, so "/abc/" becomes "abc" before URL encoding.
        val cleanSlug = slug.removePrefix("/").removeSuffix("/")
        return try {
            val root = get("/api/get_test_data.php?slug=${URLEncoder.encode(cleanSlug, "UTF-8")}")
            // Any status other than "success" yields null, the same result as a thrown exception.
            if (root.optString("status") != "success") return null
            val data = root.optJSONObject("data") ?: return null

            val answers = mutableListOf<String>()
            val answersArr = data.optJSONArray("answers") ?: JSONArray()
            for (i in 0 until answersArr.length()) answers.add(answersArr.optString(i))

            val sectionsArr = data.optJSONArray("sections") ?: JSONArray()
            val sections = ArrayList<TestSection>()
            for (i in 0 until sectionsArr.length()) {
                val s = sectionsArr.optJSONObject(i) ?: continue
                val qArr = s.optJSONArray("questions") ?: JSONArray()
                val questions = ArrayList<TestQuestion>()
                for (j in 0 until qArr.length()) {
                    val q = qArr.optJSONObject(j) ?: continue
                    questions.add(TestQuestion(q.optString("t"), q.optBoolean("rev", false)))
                }
                sections.add(TestSection(s.optString("title"), s.optString("icon"), questions))
            }

            val explanations = ArrayList<TestExplanation>()
            val explArr = data.optJSONArray("sectionExplanations")
            if (explArr != null && explArr.length() > 0) {
                // Explanations may be wrapped in an outer array; use the first inner array if present
                val first = explArr.optJSONArray(0) ?: explArr
                for (i in 0 until first.length()) {
                    val e = first.optJSONObject(i) ?: continue
                    // A missing max is stored as 0.
                    explanations.add(TestExplanation(e.optInt("max", 0), e.optString("desc")))
                }
            }

            // Each field falls back to a sibling key; totalQuestions defaults to the parsed count,
            // e.g. sections of 5 and 7 questions give 12, with non-object entries not counted.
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
                sectionExplanations = explanations,
                totalQuestions = data.optInt("totalQuestions", sections.sumOf { it.questions.size }),
            )
        } catch (e: Exception) {
            null
        }
    }

}
