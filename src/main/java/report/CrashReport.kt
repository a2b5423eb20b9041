package report

/**
 * What UncaughtCrashHandler gathers about one crash. jsStack and rnVersion are null when unknown;
 * crashTime is wall-clock milliseconds.
 */
data class CrashReport(
    val message: String,
    val crashType: String,
    val jsStack: String?,
    val nativeStack: String,
    val rnVersion: String?,
    val crashTime: Long
)
