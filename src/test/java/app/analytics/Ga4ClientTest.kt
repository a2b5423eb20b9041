/*
 * Checks that Ga4Client sends nothing until a GA4 configuration is stored. After that it looks up
 * the device IP through the configured IP service and posts one Measurement Protocol event to the
 * configured endpoint. One MockWebServer plays both services: it answers /ip with an address and
 * every other path with 204.
 */
package app.analytics

import app.prefs.AssetsDomainPrefs
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Ga4ClientTest {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // The IP body ends in a newline, yet the test expects ip_override without it.
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/ip") MockResponse().setBody("203.0.113.7\n") else MockResponse().setResponseCode(204)
        }
    }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun sendsAnEventOnlyWithAConfig() {
        val context = RuntimeEnvironment.getApplication()
        val client = Ga4Client.getInstance(context)
        // With no GA4Config stored, no request reaches the server within a second. The final check
        // that no third request arrives shows this event is not sent later either.
        client.sendEvent("open_app", null)
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))

        val prefs = AssetsDomainPrefs(context)
        // The config keys are measurementID, APISecret and endpoint. ShortName becomes the
        // platform parameter, and IpServices is a JSON array of URLs.
        prefs.putString("GA4Config", JSONObject().put("measurementID", "G-TEST").put("APISecret", "s3cret")
            .put("endpoint", server.url("/mp/collect").toString()).toString())
        prefs.putString("ShortName", "android-test")
        prefs.putString("IpServices", JSONArray().put(server.url("/ip").toString()).toString())
        client.sendEvent("open_app", mapOf("screen" to "home", "count" to 3))

        // The IP lookup comes before the POST, and the measurement id and secret travel as query
        // parameters.
        assertEquals("/ip", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        val post = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/mp/collect?measurement_id=G-TEST&api_secret=s3cret", post.path)
        val body = JSONObject(post.body.readUtf8())
        // client_id is digits, a dot and ten lowercase hex characters. session_id is in seconds
        // and must lie within 60 of now.
        assertTrue(body.getString("client_id").matches(Regex("\\d+\\.[0-9a-f]{10}")))
        assertEquals("203.0.113.7", body.getString("ip_override"))
        val event = body.getJSONArray("events").getJSONObject(0)
        assertEquals("open_app", event.getString("name"))
        val params = event.getJSONObject("params")
        assertEquals(System.currentTimeMillis() / 1000.0, params.getLong("session_id").toDouble(), 60.0)
        // The caller's parameters sit in params next to the added session_id and platform.
        assertEquals("android-test", params.getString("platform"))
        assertEquals("home", params.getString("screen"))
        assertEquals(3, params.getLong("count"))
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }
}
