package netstate

/**
 * info() sends these constants' names as strings, so renaming one changes what JS receives.
 */
enum class ConnectionStatus {
    NO_CONNECTION, CONNECTED_BUT_NO_INTERNET, INTERNET_AVAILABLE
}

enum class TransportType {
    WIFI, CELLULAR, ETHERNET, BLUETOOTH, UNKNOWN
}

data class NetworkInfo(val isMetered: Boolean)

/**
 * The state of the default network as NetworkChecker sees it. probeSuccess is null when no
 * validation URL was probed.
 */
data class NetworkState(
    val status: ConnectionStatus,
    val transportType: TransportType,
    val hasInternetCapability: Boolean,
    val isValidated: Boolean,
    val probeSuccess: Boolean? = null,
    val networkInfo: NetworkInfo?
)
