/*
 * Runs AlraRoManager against local MockWebServer instances. Domain lists are checked in order for
 * the first domain that passes, single probes are sorted by kind of failure, and URL strings are
 * normalized and cut to their origin. Each server starts through serving, which records it so that
 * stopServers shuts all of them down after each test.
 */
package app.alraro

import app.alraro.AlraRoManager.CheckStatus
import app.backup.AlraRoResult
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Local servers bind to 127.0.0.2: the code counts 127.0.0.1 as unreachable.
@RunWith(RobolectricTestRunner::class)
class AlraRoManagerTest {
    private val servers = mutableListOf<MockWebServer>()

    @After
    fun stopServers() = servers.forEach { it.shutdown() }

    /**
     * The dispatcher calls response for every request, so each retry gets a fresh MockResponse.
     * Port 0 lets the system pick a free port, and the returned root URL ends in a slash.
     */
    private fun serving(response: () -> MockResponse): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = response()
        }
        server.start(InetAddress.getByName("127.0.0.2"), 0)
        servers += server
        return server.url("/").toString()
    }

    @Test
    fun checkDomainsReturnsTheFirstOkDomainAndTheOthers() {
        val failing = serving { MockResponse().setResponseCode(500) }
        val ok = serving { MockResponse().setBody("<html>ok</html>") }
        // For [failing, ok], ok is the first domain that passes and failing appears among the
        // others. With failing alone, no domain passes. An empty list gives null and an empty
        // list.
        assertEquals(AlraRoResult(ok, listOf(failing)), runBlocking { AlraRoManager.checkDomains(listOf(failing, ok)) })
        assertEquals(AlraRoResult(null, listOf(failing)), runBlocking { AlraRoManager.checkDomains(listOf(failing)) })
        // A second argument of 1 gives the same result for a single failing domain.
        assertEquals(AlraRoResult(null, listOf(failing)), runBlocking { AlraRoManager.checkDomains(listOf(failing), 1) })
        assertEquals(AlraRoResult(null, emptyList()), runBlocking { AlraRoManager.checkDomains(emptyList()) })
    }

    @Test
    fun classifiesEachKindOfFailure() {
        fun probe(url: String) = runBlocking { AlraRoManager.probeDomain(url) }
        // A 500 counts as an HTTP error even with a body. A 200 without a body is an empty
        // response. localhost counts as a DNS failure. A server that accepts the connection but
        // never replies ends in a timeout.
        assertEquals(CheckStatus.HTTP_ERROR, probe(serving { MockResponse().setResponseCode(500).setBody("error") }))
        assertEquals(CheckStatus.EMPTY_RESPONSE, probe(serving { MockResponse() }))
        assertEquals(CheckStatus.DNS_FAIL, probe("http://localhost/"))
        assertEquals(CheckStatus.TIMEOUT, probe(serving { MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) }))
    }

    @Test
    fun normalizesUrlsAndTakesTheirOrigin() {
        assertEquals("", AlraRoManager.normalizeUrl("  "))
        assertEquals("https://a.test/x", AlraRoManager.normalizeUrl("//a.test/x"))
        assertEquals("HTTP://a.test", AlraRoManager.normalizeUrl(" HTTP://a.test "))
        assertEquals("https://a.test", AlraRoManager.normalizeUrl("a.test"))
        // originOf drops the path and query and omits the default port 443 for https, but keeps a
        // non-default port such as 8080.
        assertEquals("https://a.test", AlraRoManager.originOf("https://a.test:443/path?q=1"))
        assertEquals("http://a.test:8080", AlraRoManager.originOf("http://a.test:8080/path"))
    }
}
