/*
 * Sends analytics events to a GA4 Measurement Protocol collect endpoint from a background
 * coroutine, with the endpoint and credentials taken from AlraRoManager's config on every send.
 * For each event, sendEvent builds the collect URL, loads or creates a persistent client id,
 * extends or restarts the session, converts the caller's parameters to JSON, attaches a public IP
 * when one resolves, and posts the body. The client id, saved IP, session id and last-activity
 * time are kept in the "ga4_analytics" preferences. The last IP lookup and VPN state are also held
 * in memory. An invalid config or any failure drops the event and logs it.
 */
package app.analytics

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import app.alraro.AlraRoManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * GA4 Measurement Protocol Client
 *
 * 使用 Google Analytics 4 Measurement Protocol API 發送伺服器端事件。
 * 單例模式，透過 AlraRoManager 獲取 GA4 配置。
 *
 * 配置 JSON 結構：
 * {
 *   "measurementID": "G-XXXXXXXXXX",
 *   "APISecret": "your_api_secret",
 *   "debug": false,
 *   "endpoint": "https://www.google-analytics.com/mp/collect"
 * }
 * endpoint 可省略，預設為 Google 的 Measurement Protocol 端點。
 *
 * 使用範例：
 * ```
 * Ga4Client.getInstance(context).sendEvent("event_name", mapOf("param" to "value"))
 * ```
 */
class Ga4Client private constructor(private val context: Context) {

    /**
     * These keys name entries in the shared "ga4_analytics" preferences, so the methods that read
     * and write the same entry must use the same constant.
     */
    companion object {
        private const val TAG = "GA4MeasurementProtocol"
        private const val MEASUREMENT_PROTOCOL_ENDPOINT = "https://www.google-analytics.com/mp/collect"
        private const val KEY_GA4_CLIENT_ID = "ga4_client_id"
        private const val KEY_GA4_REAL_IP = "ga4_real_ip"
        private const val KEY_GA4_SESSION_ID = "ga4_session_id"
        private const val KEY_GA4_LAST_ACTIVITY = "ga4_last_activity"
        /**
         * 30 * 60 * 1000 = 1,800,000 ms; a gap between events longer than this starts a new
         * session.
         */
        private const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L  // 30 minutes

        /**
         * Each value is the JSON key read from the config object returned by
         * AlraRoManager.getGA4Config.
         */
        enum class ParamKey(val value: String) {
            MEASUREMENT_ID("measurementID"),
            API_SECRET("APISecret"),
            DEBUG("debug"),
            ENDPOINT("endpoint"),
        }

        /**
         * Volatile lets the unlocked first check in getInstance see an instance that another
         * thread has just published.
         */
        @Volatile
        private var INSTANCE: Ga4Client? = null

        /**
         * 獲取單例實例
         *
         * @param context Context
         * @return Ga4Client 實例
         */
        fun getInstance(context: Context): Ga4Client {
            // Double-checked locking: the lock is taken only while no instance exists, and the
            // application context is stored so an Activity passed in is not held.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Ga4Client(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * One client serves both the IP lookups and the event posts, and each connect, read or write
     * phase may take up to 10 seconds.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    private val prefs: SharedPreferences =
        context.getSharedPreferences("ga4_analytics", Context.MODE_PRIVATE)

    /** 上次儲存的真實 IP；有值代表已完成首次解析。 */
    @Volatile private var cachedRealIp: String? = null

    /** 上次偵測到的 VPN 狀態。 */
    @Volatile private var vpnActive: Boolean? = null

    /**
     * SupervisorJob keeps one failed send from cancelling the others, and IO suits the blocking
     * execute() calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun buildCollectUrlFromConfig(config: JSONObject?): String? {
        if (config == null) return null

        val measurementId = config.optString(ParamKey.MEASUREMENT_ID.value)
        if (measurementId.isEmpty()) return null

        val apiSecret = config.optString(ParamKey.API_SECRET.value)
        if (apiSecret.isEmpty()) return null

        val endpoint = config.optString(ParamKey.ENDPOINT.value).ifEmpty { MEASUREMENT_PROTOCOL_ENDPOINT }
        return "$endpoint?measurement_id=$measurementId&api_secret=$apiSecret"
    }

    /**
     * 依序向各 IP 查詢服務發送請求，回傳第一個非空白的回應。
     */
    private suspend fun lookupIpAddresses(urls: List<String>): String? {
        // URLs are tried in list order. A non-2xx status, a blank body or an exception moves on to
        // the next one, and an empty list or all failures yield null.
        return withContext(Dispatchers.IO) {
            for (url in urls) {
                try {
                    val request = Request.Builder().url(url).get().build()
                    val ip = httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            response.body?.string()?.trim()?.takeIf { it.isNotBlank() }
                        } else {
                            null
                        }
                    }
                    if (ip != null) return@withContext ip
                } catch (e: Exception) {
                    continue
                }
            }
            null
        }
    }

    /**
     * Locking on the instance stops two concurrent first sends from each creating and saving a
     * different id.
     */
    private fun loadOrCreateClientId(): String {
        synchronized(this) {
            val existing = prefs.getString(KEY_GA4_CLIENT_ID, null)
            if (existing != null) return existing

            // The form is "<current millis>.<first 10 hex chars of a random UUID>", after the
            // dashes are removed.
            val created = "${System.currentTimeMillis()}." +
                UUID.randomUUID().toString().replace("-", "").take(10)
            prefs.edit().putString(KEY_GA4_CLIENT_ID, created).apply()
            Log.d(TAG, "Generated GA4 client_id: $created")
            return created
        }
    }

    /**
     * 取得要回報的真實 IP：
     * - VPN 開啟時不更新 SharedPreferences
     * - VPN 狀態改變時重置 cachedRealIp 強制重新偵測
     */
    private suspend fun resolveRealIpInternal(urls: List<String>): String? {
        // The VPN check runs before the cache test so that a change of network state can clear the
        // cache first.
        return withContext(Dispatchers.IO) {
            val vpnNow = checkVpnActive()

            // Clearing the IP kept in memory on a VPN on/off change forces a fresh lookup.
            if (vpnActive != null && vpnActive != vpnNow) {
                Log.d(TAG, "VPN state changed: $vpnActive → $vpnNow, refreshing IP")
                cachedRealIp = null
            }
            vpnActive = vpnNow

            // Once a lookup has succeeded, no further network call is made. The saved preference
            // wins over the in-memory value, so an IP found while on VPN is returned only when no
            // non-VPN IP was ever saved.
            if (cachedRealIp != null) {
                return@withContext prefs.getString(KEY_GA4_REAL_IP, null) ?: cachedRealIp
            }

            val realIp = lookupIpAddresses(urls)

            if (realIp != null) {
                cachedRealIp = realIp
                // Only lookups made without a VPN are persisted, and a VPN-time result lives in
                // memory alone.
                if (!vpnNow) {
                    prefs.edit().putString(KEY_GA4_REAL_IP, realIp).apply()
                    Log.d(TAG, "Saved real user IP: $realIp")
                } else {
                    Log.d(TAG, "VPN active, only caching: $realIp")
                }
            }

            // This uses the same precedence as the cached path: a stored IP is reported even when
            // this lookup failed or returned a different VPN address.
            prefs.getString(KEY_GA4_REAL_IP, null) ?: cachedRealIp
        }
    }

    /**
     * Synchronized keeps concurrent sends from reading the same stale activity time and each
     * starting a session. A missing id, or an idle gap over 30 minutes, sets the id to the current
     * epoch seconds. For example, a gap of 31 minutes starts a new session, while a gap of 10
     * minutes keeps the id and only refreshes the activity time.
     */
    @Synchronized
    private fun updateSessionId(): Long {
        val now = System.currentTimeMillis()
        val lastActivity = prefs.getLong(KEY_GA4_LAST_ACTIVITY, 0L)
        var sessionId = prefs.getLong(KEY_GA4_SESSION_ID, 0L)

        if (sessionId == 0L || (now - lastActivity) > SESSION_TIMEOUT_MS) {
            sessionId = now / 1000
            prefs.edit()
                .putLong(KEY_GA4_SESSION_ID, sessionId)
                .putLong(KEY_GA4_LAST_ACTIVITY, now)
                .apply()

            Log.d(TAG, "New session started: $sessionId")
        } else {
            prefs.edit().putLong(KEY_GA4_LAST_ACTIVITY, now).apply()
        }

        return sessionId
    }

    /**
     * This returns false when the service, the active network or its capabilities are unavailable,
     * so an unknown state counts as no VPN.
     */
    private fun checkVpnActive(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val activeNetwork = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    /**
     * 發送事件到 GA4
     *
     * @param eventName 事件名稱
     * @param params 事件參數
     */
    fun sendEvent(eventName: String, params: Map<String, Any>?) {
        // The call returns at once, and the network work and every exception stay inside this
        // coroutine.
        scope.launch {
            try {
                val config = AlraRoManager.getGA4Config(context)
                // Both values are null when there is no config; only an explicit true turns on
                // debug_mode and response logging.
                val debug  = config?.optBoolean(ParamKey.DEBUG.value)
                val measurementId = config?.optString(ParamKey.MEASUREMENT_ID.value)
                val collectUrl = buildCollectUrlFromConfig(config)

                if (collectUrl == null) {
                    Log.w(TAG, "GA4 config missing or invalid, dropping event: $eventName")
                    return@launch
                }

                // A client id is created only after the config proves usable, so dropped events
                // leave no stored id.
                val id = loadOrCreateClientId()

                Log.d(TAG, "Sending event '$eventName' to measurement_id=$measurementId with client_id=$id")

                val eventJson = JSONObject().apply {
                    put("name", eventName)
                    val paramsJson = JSONObject().apply {
                        // Every event counts as activity and moves the session's timeout forward.
                        put("session_id", updateSessionId())
                        put("engagement_time_msec", 1000)
                        put("platform", AlraRoManager.getShortName(context))
                        if (debug == true) {
                            put("debug_mode", 1)
                        }
                        // Caller parameters are written after the built-in ones, so a key such as
                        // "session_id" overwrites them. Int becomes Long, Float becomes Double,
                        // Boolean becomes 1 or 0, and any other type becomes its toString();
                        // mapOf("n" to 3, "ok" to true) gives "n":3 and "ok":1.
                        params?.forEach { (key, value) ->
                            when (value) {
                                is String -> put(key, value)
                                is Int -> put(key, value.toLong())
                                is Long -> put(key, value)
                                is Double -> put(key, value)
                                is Float -> put(key, value.toDouble())
                                is Boolean -> put(key, if (value) 1 else 0)
                                else -> put(key, value.toString())
                            }
                        }
                    }
                    put("params", paramsJson)
                }

                val requestBody = JSONObject().apply {
                    put("client_id", id)

                    // This may block on IP lookups. ip_override is left out when no IP resolves.
                    val realIp = resolveRealIpInternal(AlraRoManager.getIpServices(context))
                    if (realIp != null) {
                        put("ip_override", realIp)
                    }

                    put("events", JSONArray().apply {
                        put(eventJson)
                    })
                }

                val jsonBody = requestBody.toString()

                Log.d(TAG, "Request body: $jsonBody")

                val requestBuilder = Request.Builder()
                    .url(collectUrl)
                    .post(jsonBody.toRequestBody("application/json".toMediaType()))

                // The body is read once inside use, which closes the response. A non-2xx status is
                // logged with its code and body, not thrown.
                httpClient.newCall(requestBuilder.build()).execute().use { response ->
                    val responseBody = response.body?.string()

                    if (response.isSuccessful) {
                        Log.d(TAG, "Event sent successfully: $eventName")
                        if (debug == true && responseBody != null) {
                            Log.d(TAG, "Debug validation response: $responseBody")
                        }
                    } else {
                        Log.e(TAG, "Failed to send event: $eventName, code: ${response.code}, body: $responseBody")
                    }
                }

            } catch (e: Exception) {
                // This catches errors from config reading, JSON building, IP resolution and the
                // post, so a failed event is only logged.
                Log.e(TAG, "Error sending event: $eventName", e)
            }
        }
    }
}
