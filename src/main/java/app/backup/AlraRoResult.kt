package app.backup

/**
 * What AlraRoManager.checkDomains finds: the first domain that passed (null when none did) and
 * every other domain it checked.
 */
data class AlraRoResult(
    val firstOkDomain: String?,
    val otherDomains: List<String>
)
