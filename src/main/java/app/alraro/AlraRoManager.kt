/*
 * Probes a list of domains concurrently, picks the first one that answers with a usable HTTP
 * response, and reads stored settings from AssetsDomainPrefs. checkDomains launches one IO
 * coroutine per domain, and each one runs checkWithTimeout, which repeats probeDomain under a
 * 3.5-second cap. probeDomain normalizes the URL, resolves the host through isReachable, sends a
 * GET and maps the outcome to a CheckStatus through classifyResponse. Results come back through a
 * channel, so the first OK domain is the first to finish OK, not the first in the input list.
 */
package app.alraro

import android.content.Context
import android.util.Log
import app.backup.AlraRoResult
import app.prefs.AssetsDomainPrefs
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

object AlraRoManager {
    enum class CheckStatus {
        OK, DNS_FAIL, HTTP_ERROR, BLOCK_PAGE, INVALID_FORMAT, EMPTY_RESPONSE, TIMEOUT, UNKNOWN_ERROR
    }

    /** The GA4 config JSON object the app keeps, or null when none is kept. */
    fun getGA4Config(context: Context): JSONObject? =
        AssetsDomainPrefs(context).getString("GA4Config", null)?.let { JSONObject(it) }

    /**
     * Returns an empty string when no ShortName is kept.
     */
    fun getShortName(context: Context): String =
        AssetsDomainPrefs(context).getString("ShortName", null) ?: ""

    /** The IP lookup service URLs, kept as a JSON array. */
    fun getIpServices(context: Context): List<String> {
        // A missing key parses as an empty array, so the result is an empty list.
        val array = JSONArray(AssetsDomainPrefs(context).getString("IpServices", null) ?: "[]")
        return List(array.length()) { array.getString(it) }
    }

    private fun classifyResponse(code: Int, body: String?): CheckStatus {
        // A 3xx counts as success: 302 with a non-blank body gives OK, 302 with a blank or null
        // body gives EMPTY_RESPONSE, and 404 gives HTTP_ERROR whatever the body.
        val ok = code in 200..399
        return if (ok) {
            if (body.isNullOrBlank()) CheckStatus.EMPTY_RESPONSE
            else CheckStatus.OK
        } else CheckStatus.HTTP_ERROR
    }

    private fun logTag(tag: String): String =
        if (tag.isNotEmpty()) "AlraRoManager-$tag" else "AlraRoManager"

    fun normalizeUrl(url: String): String {
        val value = url.trim()
        if (value.isEmpty()) return value
        if (value.startsWith("//")) return "https:$value"
        return if (value.matches("(?i)^https?://.*".toRegex())) value else "https://$value"
    }

    fun originOf(url: String): String {
        val u = URL(url)
        return if (u.port == -1 || u.port == u.defaultPort)
            "${u.protocol}://${u.host}"
        else "${u.protocol}://${u.host}:${u.port}"
    }

    suspend fun isReachable(host: String, timeout: Long = 1500): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                withTimeout(timeout) {
                    val address = InetAddress.getByName(host)
                    address.hostAddress != "0.0.0.0" && address.hostAddress != "127.0.0.1"
                }
            } catch (_: Exception) {
                false
            }
        }
    }

    suspend fun probeDomain(
        url: String,
        tag: String = ""
    ): CheckStatus {
        return withContext(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                val normalized = normalizeUrl(url)
                val host = URL(normalized).host
                if (!isReachable(host)) {
                    return@withContext CheckStatus.DNS_FAIL
                }
                // An IPv4 literal host keeps the full normalized URL, path included. Other hosts
                // are reduced to their origin.
                val baseUrl = when {
                    host.matches("^\\d{1,3}(\\.\\d{1,3}){3}$".toRegex()) -> normalized
                    host.contains(":") && !normalized.startsWith("http") -> normalized
                    else -> originOf(normalized)
                }

                Log.d(logTag(tag), "check baseUrl: $baseUrl")
                conn = (URL(baseUrl).openConnection() as HttpURLConnection).apply {
                    // 1.5-second connect and read limits come on top of the up to 1.5 seconds
                    // spent in isReachable.
                    connectTimeout = 1500; readTimeout = 1500
                    requestMethod = "GET"; instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "Mozilla/5.0 MobileApp")
                    doInput = true
                }
                val status = conn.responseCode
                // Non-2xx/3xx responses are read from errorStream, which can be null, leaving body
                // null for classifyResponse.
                val body = (if (status in 200..399) conn.inputStream else conn.errorStream)?.use { stream ->
                    BufferedReader(InputStreamReader(stream)).use { it.readText() }
                }
                return@withContext classifyResponse(status, body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: SocketTimeoutException) {
                return@withContext CheckStatus.TIMEOUT
            } catch (e: UnknownHostException) {
                return@withContext CheckStatus.DNS_FAIL
            } catch (e: SSLHandshakeException) {
                return@withContext CheckStatus.HTTP_ERROR
            } catch (e: Exception) {
                return@withContext CheckStatus.UNKNOWN_ERROR
            } finally {
                // Runs on every path, including early returns and exceptions.
                conn?.disconnect()
            }
        }
    }

    private suspend fun checkWithTimeout(domain: String, times: Int, tag: String): CheckStatus {
        return try {
            // One 3500 ms budget covers all repeats. With times = 2, each probe can take up to
            // about 4.5 seconds, so the limit can expire mid-run.
            withTimeout(3500) {
                var okCount = 0
                // With times = 0 nothing runs, okCount stays 0 below the pass mark of 1, and
                // UNKNOWN_ERROR is returned.
                var lastStatus: CheckStatus = CheckStatus.UNKNOWN_ERROR

                repeat(times) {
                    val r = probeDomain(domain, tag)
                    lastStatus = r
                    if (r == CheckStatus.OK) okCount++
                }

                // Integer division sets the pass mark, never below 1: times = 1, 2 and 3 need 1
                // OK, times = 4 needs 2. Below it, the last probe's status is reported.
                if (okCount >= maxOf(1, times / 2)) CheckStatus.OK else lastStatus
            }
        } catch (e: CancellationException) {
            // This also rethrows the TimeoutCancellationException from withTimeout, which
            // checkDomains turns into TIMEOUT.
            throw e
        } catch (_: Throwable) {
            CheckStatus.UNKNOWN_ERROR
        }
    }

    suspend fun checkDomains(
        domains: List<String>,
        times: Int = 2,
        tag: String = ""
    ): AlraRoResult {

        Log.i(logTag(tag), "Domain test start!: $domains")

        return coroutineScope {
            if (domains.isEmpty()) {
                Log.w(logTag(tag), "getDomainsStatus: domain list is empty")
                return@coroutineScope AlraRoResult(null, emptyList())
            }

            // Unlimited capacity means send never suspends, so every worker finishes even before
            // the loop below receives.
            val channel = Channel<Pair<String, CheckStatus>>(Channel.UNLIMITED)

            domains.forEach { domain ->
                launch(Dispatchers.IO) {
                    // Each worker catches everything, so it sends exactly one pair, and the
                    // receive loop can count on domains.size messages.
                    val status = try {
                        Log.i(logTag(tag), "Domain test ready! - $domain")
                        checkWithTimeout(domain, times, tag)
                    } catch (e: TimeoutCancellationException) {
                        Log.w(logTag(tag), "Domain test - Timeout hit for $domain")
                        CheckStatus.TIMEOUT
                    } catch (e: Throwable) {
                        Log.w(logTag(tag), "Domain test - error", e)
                        CheckStatus.UNKNOWN_ERROR
                    }
                    channel.send(domain to status)
                }
            }

            val results = mutableMapOf<String, CheckStatus>()
            var firstOkDomain: String? = null

            // Duplicate domains send separate pairs but collapse to one map key.
            repeat(domains.size) {
                val (domain, status) = channel.receive()
                results[domain] = status

                // Picks by completion order: if b finishes OK before a, b becomes first even when
                // a is listed first.
                if (firstOkDomain == null && status == CheckStatus.OK) {
                    Log.i(logTag(tag), "Domain first! - $domain")
                    firstOkDomain = domain
                }
            }

            Log.i(logTag(tag), "Domain test done! - $firstOkDomain")

            channel.close()

            // The second list holds every other checked domain in completion order, which
            // mutableMapOf keeps, including domains that finished OK after the first one.
            return@coroutineScope AlraRoResult(firstOkDomain, results.filterKeys { it != firstOkDomain }.toList().map { it.first })
        }
    }
}
