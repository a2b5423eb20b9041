package app.resolve

import java.util.Random

/**
 * A resolver that maps an index to a random int from 0 up to, not including, the index.
 */
abstract class RandomSource : Resolver() {
    abstract fun getRandom(): Random

    /**
     * index must be positive, because Random.nextInt throws for a bound of 0 or less.
     */
    override fun resolve(index: Int): Int = getRandom().nextInt(index)
}
