package app.platform

import app.resolve.Resolver
import app.resolve.ThreadLocalRandomSource

/**
 * Hands out the resolver that Resolver's default delegates to.
 */
class ResolverProviders private constructor() {
    /**
     * Returns a new ThreadLocalRandomSource on each call.
     */
    fun defaultResolver(): Resolver = ThreadLocalRandomSource()

    companion object {
        val instance = ResolverProviders()
    }
}
