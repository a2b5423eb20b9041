package app.netstate

import netstate.NetworkState

/**
 * The state as the plain map that the JS side receives.
 */
fun NetworkState.info(): Map<String, Any?> = mapOf(
    "status" to status.name,
    "transportType" to transportType.name,
    "hasInternetCapability" to hasInternetCapability,
    "isValidated" to isValidated,
    "probeSuccess" to probeSuccess,
    "networkInfo" to networkInfo?.let { mapOf("isMetered" to it.isMetered) }
)
