/*
 * Samples Resolver.resolve(5) 1000 times, requiring every value in 0..4 and more than one distinct
 * value.
 */
package app.resolve

import org.junit.Assert.assertTrue
import org.junit.Test

class ResolverTest {
    @Test
    fun theDefaultResolverStaysInRangeAndVaries() {
        val values = List(1000) { Resolver.resolve(5) }
        assertTrue(values.all { it in 0 until 5 })
        assertTrue(values.toSet().size > 1)
    }
}
