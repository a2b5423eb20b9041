/*
 * Runs OtaUpdateManager against a MockWebServer. Its dispatcher answers "/manifest" with the
 * current manifest response and every other path with the asset response. Both responses are vars,
 * so a test can swap either between calls. serve() installs a manifest body and points the config
 * override at the server's manifest URL. update() runs startUpdateAsync to completion on the test
 * thread and hands back the resulting UpdateEvent.
 */
package app.ota

import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
class OtaUpdateManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private var manifest = MockResponse()
    private var asset = MockResponse().setBody("console.log('u1')")
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Matching on the exact path lets the launch asset URL in the manifest fall through to
            // the asset response.
            override fun dispatch(request: RecordedRequest) = if (request.path == "/manifest") manifest else asset
        }
    }

    @After
    fun stopServer() = server.shutdown()

    private fun serve(json: JSONObject) {
        manifest = MockResponse().setBody(json.toString())
        OtaUpdateManager.setConfigOverrideUrl(context, server.url("/manifest").toString())
    }

    private fun update() = runBlocking { OtaUpdateManager.startUpdateAsync(context) }

    /**
     * The launch asset URL points at the same mock server, so downloading it yields the body of
     * `asset`.
     */
    private val update = JSONObject().put("id", "u1").put("launchAsset", JSONObject().put("url", server.url("/bundle.js")))

    @Test
    fun anUpdateIsFetchedOnceThenRunning() {
        serve(update)
        val available = update() as UpdateEvent.Available
        assertEquals("u1", JSONObject(available.manifest).getString("id"))
        // The downloaded asset lands in filesDir/updates as <id>.bundle, here u1.bundle.
        assertEquals("console.log('u1')", File(context.filesDir, "updates/u1.bundle").readText())
        assertTrue(update() is UpdateEvent.NoUpdate)
    }

    @Test
    fun aRollbackDirectiveIsARollbackAtCheck() {
        serve(JSONObject().put("directive", "rollBackToEmbedded").put("commitTime", "2026-12-01T00:00:00Z"))
        assertEquals(UpdateEvent.Rollback(Stage.CHECK, "2026-12-01T00:00:00Z"), update())
    }

    @Test
    fun serverErrorsFailTheirStage() {
        serve(update)
        // With a 500 on the manifest, the run fails during the check and never reaches the asset.
        manifest = MockResponse().setResponseCode(500)
        assertEquals(Stage.CHECK, (update() as UpdateEvent.Failure).stage)
        // Restoring a good manifest lets the check pass, so the 404 on the asset can only fail the
        // fetch stage.
        manifest = MockResponse().setBody(update.toString())
        asset = MockResponse().setResponseCode(404)
        assertEquals(Stage.FETCH, (update() as UpdateEvent.Failure).stage)
    }

    @Test
    fun aNullOverrideRemovesTheOverride() {
        serve(update)
        // Mode 0 is MODE_PRIVATE. This prefs file and key are where the updates controller reads
        // its override URL and request headers.
        val prefs = context.getSharedPreferences("dev.expo.updates.prefs", 0)
        assertTrue(prefs.contains("updatesConfigOverride"))
        OtaUpdateManager.applyConfigOverride(context, null)
        assertNull(prefs.getString("updatesConfigOverride", null))
        // With the override gone, no update URL is configured, so the manifest request cannot be
        // made and the run fails at CHECK.
        assertEquals(Stage.CHECK, (update() as UpdateEvent.Failure).stage)
    }
}
