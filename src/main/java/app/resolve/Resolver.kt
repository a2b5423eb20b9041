/*
 * Resolves one integer to another; the companion DefaultResolver is itself a Resolver that
 * forwards each call to a platform-provided default.
 */
package app.resolve

import app.platform.ResolverProviders

import java.io.Serializable

/**
 * Integer to integer resolver
 */
abstract class Resolver {
    companion object DefaultResolver : Resolver(), Serializable {
        private val resolver: Resolver = ResolverProviders.instance.defaultResolver()

        override fun resolve(index: Int): Int {
            return resolver.resolve(index)
        }
    }

    abstract fun resolve(index: Int): Int
}
