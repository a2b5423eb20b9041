/*
 * Tests the NetworkUtil module and NetworkChecker against Robolectric's ConnectivityManager
 * shadow, with a MockWebServer as the validation URL. network sets capabilities on the active
 * network, status reads getNetworkStatus, and each probe takes a response from the server. The
 * later tests cover the order of asynchronous state reports and the event path from the platform
 * network callback to the module's event listener.
 */
package app.launcher

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.netcheck.NetworkChecker
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import netstate.TransportType
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkUtilModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * loaded keeps the Module so its event listener can be set; module is the definition that
     * functions are called through.
     */
    private val loaded = ExpoHost.definition(context, "NetworkUtil")
    private val module = loaded.second
    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    /**
     * Replaces the active network's capabilities with one transport plus the given capabilities,
     * and returns them so a test can pass them to a callback.
     */
    private fun network(transport: Int, vararg capabilities: Int): NetworkCapabilities {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        capabilities.forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        return caps
    }

    private fun status() = module.call("getNetworkStatus") as Map<*, *>

    @Test
    fun reportsTheNetworkStatus() {
        // Wi-Fi with INTERNET, VALIDATED and NOT_METERED reports internet available and unmetered.
        // probeSuccess is null because this test sets no validation URLs.
        network(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        assertEquals(mapOf("status" to "INTERNET_AVAILABLE", "transportType" to "WIFI", "hasInternetCapability" to true,
            "isValidated" to true, "probeSuccess" to null, "networkInfo" to mapOf("isMetered" to false)), status())

        // Cellular with only INTERNET is not validated, so it counts as connected without
        // internet. Lacking NOT_METERED, it counts as metered.
        network(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_INTERNET)
        assertEquals(mapOf("status" to "CONNECTED_BUT_NO_INTERNET", "transportType" to "CELLULAR", "hasInternetCapability" to true,
            "isValidated" to false, "probeSuccess" to null, "networkInfo" to mapOf("isMetered" to true)), status())

        // With no capabilities, the state is no connection, an UNKNOWN transport and no
        // networkInfo.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        assertEquals(mapOf("status" to "NO_CONNECTION", "transportType" to "UNKNOWN", "hasInternetCapability" to false,
            "isValidated" to false, "probeSuccess" to null, "networkInfo" to null), status())
    }

    @Test
    fun probesTheValidationUrls() {
        network(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val urls = listOf(server.url("/generate_204").toString())
        // The module and a separate NetworkChecker share one URL. Each status read and each
        // hasInternet call uses up one queued response, so one is enqueued before each; 204 counts
        // as a passed probe and 500 as a failed one.
        module.call("setCustomValidationUrls", urls)
        val checker = NetworkChecker(context, urls)

        server.enqueue(MockResponse().setResponseCode(204))
        assertEquals(true, status()["probeSuccess"])
        server.enqueue(MockResponse().setResponseCode(204))
        assertEquals(true, runBlocking { checker.hasInternet() })

        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(false, status()["probeSuccess"])
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(false, runBlocking { checker.hasInternet() })
    }

    @Test
    fun aNewerNetworkStateIsNotFollowedByAnOlderOne() {
        val requests = AtomicInteger()
        // The first request is delayed by one second, so the Wi-Fi probe answers after the
        // Ethernet one.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(204)
                .setHeadersDelay(if (requests.getAndIncrement() == 0) 1L else 0L, TimeUnit.SECONDS)
        }
        val transports = mutableListOf<TransportType>()
        NetworkChecker(context, listOf(server.url("/").toString())).registerCallback { transports += it.transportType }
        network(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(Looper.getMainLooper()).idle()
        // Waits until the Wi-Fi probe has reached the server before switching to Ethernet.
        server.takeRequest()
        network(NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // About two seconds of idling in 10 ms steps outlasts the one-second delay, so the late
        // Wi-Fi result has time to arrive. The last reported transport must still be Ethernet.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(TransportType.ETHERNET, transports.last())
    }

    @Test
    fun observingStateChangeSendsEventsThroughOneCallback() {
        val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
        loaded.first.eventListener = { name, body -> events += name to body }
        assertEquals(listOf("StateChange"), module.events)

        // Starting observation registers exactly one platform network callback, which the test
        // then calls directly with Ethernet capabilities.
        module.startObserving("StateChange")
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        val caps = network(NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).networkCallbacks.single().onCapabilitiesChanged(cm.activeNetwork!!, caps)
        // Polls for up to 200 rounds of idling and 10 ms sleeps until an Ethernet event arrives,
        // then checks that every event sent was StateChange.
        val changed = { events.any { it.second!!["transportType"] == "ETHERNET" } }
        repeat(200) {
            if (!changed()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        assertEquals(true, changed())
        assertEquals(setOf("StateChange"), events.map { it.first }.toSet())

        // Stopping observation unregisters the callback.
        module.stopObserving("StateChange")
        assertEquals(0, shadowOf(cm).networkCallbacks.size)
    }
}
