// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// The tools tab's tests.
package backend

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

val testRoutes: Map<String, Route> = mapOf(
    "/api/get_test_data.php" to { c -> testData(c) },
)

/** A test from the seed's "tests" table by its slug. */
fun BackendServer.testData(c: Call): MockResponse {
    val slug = c.query["slug"].orEmpty()
    val test = store.tx { store.table("tests").firstOrNull { it.optString("slug") == slug }?.let { JSONObject(it.toString()) } }
        ?: return fail("الاختبار غير موجود")
    return success("data" to test)
}
