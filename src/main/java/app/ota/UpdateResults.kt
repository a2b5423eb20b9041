/*
 * Holds the result types of an over-the-air update. UpdateCheckResult covers the check,
 * UpdateFetchResult covers the download, and UpdateEvent covers what a whole run reports. Stage
 * tags rollback and failure events with the step they came from. In UpdateFetchResult, Failure and
 * Rollback carry no data.
 */
package app.ota

enum class Stage {
    INIT, CHECK, FETCH
}

sealed class UpdateCheckResult {
    data class Error(val error: Throwable) : UpdateCheckResult()
    data class NoUpdate(val reason: String) : UpdateCheckResult()
    data class Rollback(val commitTime: String?) : UpdateCheckResult()
    data class Available(val manifest: String) : UpdateCheckResult()
}

sealed class UpdateFetchResult {
    data class Error(val error: Throwable) : UpdateFetchResult()
    object Failure : UpdateFetchResult()
    object Rollback : UpdateFetchResult()
    data class Success(val manifest: String) : UpdateFetchResult()
}

/** What one over-the-air update run ended with. */
sealed class UpdateEvent {
    data class NoUpdate(val reason: String) : UpdateEvent()
    data class Rollback(val stage: Stage, val commitTime: String? = null) : UpdateEvent()
    data class Available(val manifest: String) : UpdateEvent()
    data class Failure(val stage: Stage, val error: Throwable) : UpdateEvent()
}
