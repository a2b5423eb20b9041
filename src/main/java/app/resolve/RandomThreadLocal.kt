package app.resolve

import java.util.Random

/**
 * Gives each thread its own Random.
 */
class RandomThreadLocal : ThreadLocal<Random>() {
    /**
     * This is called once per thread, on its first get, so no two threads share a Random.
     */
    override fun initialValue(): Random = Random()
}
