/*
 * Reports whether the device's active network can reach the internet, and notifies a listener when
 * the default network changes. Each query asks ConnectivityManager again for the active network's
 * capabilities instead of caching them. getConnectionState combines the INTERNET and VALIDATED
 * capabilities, the transport type and the metered flag. When validation URLs are set, it also
 * sends concurrent HEAD probes. hasInternet turns that state into a boolean. Callback
 * registrations are kept in listeners so that unregisterAll can remove them together.
 */
package app.netcheck

import netstate.ConnectionStatus
import netstate.NetworkInfo
import netstate.NetworkState
import netstate.TransportType
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class NetworkChecker(
    private val context: Context,
    private var validationUrls: List<String>? = null
) {

    /**
     * Возвращает враппер, чтобы при желании можно было вручную вызвать unregister().
     */
    fun registerCallback(callback: (NetworkState) -> Unit): NetworkListenerWrapper? {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Each event delivers a state that is built from fresh queries, not from the Network or
        // capabilities passed to the event.
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            private var job: Job? = null

            // Each event starts a fresh Main-scope coroutine and cancels the previous event's, so
            // only the newest state is delivered. unregister() cancels none, so a callback can
            // still fire after it.
            private fun deliverLatestState() {
                job?.cancel()
                job = CoroutineScope(Dispatchers.Main).launch {
                    callback(getConnectionState())
                }
            }

            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                deliverLatestState()
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                deliverLatestState()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                deliverLatestState()
            }
        }

        // If registration throws, the wrapper is not added to listeners and the caller gets null.
        return try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            val wrapper = NetworkListenerWrapper(connectivityManager, networkCallback)
            listeners.add(wrapper)
            wrapper
        } catch (e: Exception) {
            null
        }
    }

    suspend fun hasInternet(): Boolean {
        val state = getConnectionState()
        // Базовое условие: есть capability INTERNET и сеть проверена (VALIDATED)
        val baseHasInternet = state.hasInternetCapability && state.isValidated
        // Если он есть, то, если validationUrls настроены — учитываем и probeSuccess
        val finalHasInternet = if (hasValidationUrls()) {
            // Probing runs only when the list is non-empty, so without URLs probeSuccess is never
            // true; the else branch keeps that case from always returning false.
            baseHasInternet && (state.probeSuccess == true)
        } else {
            baseHasInternet
        }

        return finalHasInternet
    }

    /**
     * Возвращает информацию о текущей сети или null (если её нет).
     */
    fun getNetworkInfo(): NetworkInfo? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(activeNetwork)

        // A null capabilities object, such as when there is no active network, gives null instead
        // of a NetworkInfo.
        return capabilities?.let { caps ->
            NetworkInfo(
                isMetered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            )
        }
    }

    suspend fun getConnectionState(): NetworkState = withContext(Dispatchers.IO) {
        val hasNetworkCapability = hasInternetCapability()
        val transportType = getTransportType()
        val networkInfo = getNetworkInfo()

        // Если нет network, то и не проверяем
        if (!hasNetworkCapability) {
            // The early return skips the URL probes, so no network requests are made when the
            // INTERNET capability is absent.
            return@withContext NetworkState(
                status = ConnectionStatus.NO_CONNECTION,
                transportType = transportType,
                hasInternetCapability = false,
                isValidated = false,
                networkInfo = networkInfo
            )
        }

        // Если network есть, даже если VALIDATED=false, пробуем URL-пробы
        val validated = isNetworkValidated()
        // Probes run even when VALIDATED is false, but their result is only stored. The status
        // comes from VALIDATED alone. For example, with INTERNET present, VALIDATED false and a
        // successful probe, the state is CONNECTED_BUT_NO_INTERNET with probeSuccess true.
        val potentialProbe = validationUrls
            ?.takeIf { it.isNotEmpty() }
            ?.let { urls ->
                probeValidationUrlsWithTimeout(urls)
            }

        val finalStatus = when {
            validated -> ConnectionStatus.INTERNET_AVAILABLE
            else -> ConnectionStatus.CONNECTED_BUT_NO_INTERNET
        }

        return@withContext NetworkState(
            status = finalStatus,
            transportType = transportType,
            hasInternetCapability = hasNetworkCapability,
            isValidated = validated,
            probeSuccess = potentialProbe,
            networkInfo = networkInfo
        )
    }

    fun getTransportType(): TransportType {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(activeNetwork)

        // The checks run in order, so a network that reports both Wi-Fi and cellular is classified
        // as WIFI. Any other transport, or null capabilities, gives UNKNOWN.
        return when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ->
                TransportType.WIFI
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ->
                TransportType.CELLULAR
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true ->
                TransportType.ETHERNET
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true ->
                TransportType.BLUETOOTH
            else -> TransportType.UNKNOWN
        }
    }

    fun hasValidationUrls(): Boolean {
        return (validationUrls?.isNotEmpty() == true)
    }

    fun hasInternetCapability(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        val caps = cm.getNetworkCapabilities(activeNetwork)
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    private suspend fun probeValidationUrlsWithTimeout(
        urls: List<String>,
        connectTimeout: Int = 1500,
        readTimeout: Int = 1500
    ): Boolean {
        // The 3500 ms limit covers the whole probe set. A timeout yields null, which the elvis
        // operator below turns into false. Each probe's own limit is 1500 ms to connect plus 1500
        // ms to read.
        return withTimeoutOrNull(3500L) {
            coroutineScope {
                val resultDeferred = CompletableDeferred<Boolean>()
                // All URLs are probed concurrently. The first 2xx response completes the deferred
                // with true, and any later success has no effect because the deferred can be
                // completed only once.
                val requestJobs = urls.map { url ->
                    launch(Dispatchers.IO) {
                        try {
                            val success = probeUrlAsync(url, connectTimeout, readTimeout)
                            if (success && !resultDeferred.isCompleted) {
                                resultDeferred.complete(true)
                            }
                        } catch (_: Exception) {
                            // Ошибка просто игнорируется
                        }
                    }
                }

                // This watcher completes the deferred with false once every probe has finished
                // without success. Without it, await would wait until the overall timeout.
                launch {
                    requestJobs.joinAll()
                    // Когда все завершились, если результат не true, ставим false
                    if (!resultDeferred.isCompleted) {
                        resultDeferred.complete(false)
                    }
                }

                val result = resultDeferred.await()
                // Once a result exists, the remaining probes are cancelled so that coroutineScope
                // can return without waiting for them to finish.
                requestJobs.forEach { job -> job.cancel() }
                result
            }
        } ?: false
    }

    private suspend fun probeUrlAsync(
        url: String,
        connectTimeout: Int,
        readTimeout: Int
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // HEAD fetches only the status line and headers. The no-cache header asks intermediate
            // caches not to answer on the server's behalf.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.apply {
                this.connectTimeout = connectTimeout
                this.readTimeout = readTimeout
                requestMethod = "HEAD"
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Android-NetworkChecker")
                setRequestProperty("Cache-Control", "no-cache")
            }
            // The connection is disconnected even when reading the response code throws. Any
            // exception, such as a malformed URL or a timeout, counts as failure.
            val code = try { connection.responseCode } finally { connection.disconnect() }
            // Only 2xx codes count as success, so a 204 passes, while a 3xx left unresolved after
            // redirects or a 4xx fails.
            code in 200..299
        } catch (_: Exception) {
            false
        }
    }

    private fun isNetworkValidated(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(activeNetwork)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }

    // Храним все зарегистрированные колбэки, если нужно освобождать
    private val listeners = mutableListOf<NetworkListenerWrapper>()

    companion object

    /**
     * Отписывает все колбэки, зарегистрированные этим экземпляром
     */
    fun unregisterAll() {
        // Each unregister swallows its own exception, so a callback that was already removed
        // through its wrapper does not stop the rest.
        listeners.forEach { it.unregister() }
        listeners.clear()
    }

    fun updateValidationUrls(validationUrls: List<String>) {
        // The new list is used by the next getConnectionState and hasInternet calls. An empty list
        // turns probing off in the same way as null.
        this.validationUrls = validationUrls
    }

    /**
     * Облегчённая обёртка для отписки, если требуется вручную
     */
    data class NetworkListenerWrapper(
        private val connectivityManager: ConnectivityManager,
        private val callback: ConnectivityManager.NetworkCallback
    ) {
        /**
         * Exceptions are ignored, so calling this twice, or after unregisterAll, does not throw.
         */
        fun unregister() {
            try {
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (_: Exception) {
                // Ошибка отписки игнорируется
            }
        }
    }
}
