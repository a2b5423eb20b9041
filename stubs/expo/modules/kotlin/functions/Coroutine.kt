// Stand-in for the Expo modules runtime's coroutine functions (expo.modules.kotlin.functions):
// `AsyncFunction(name) Coroutine { }` declares a function whose body is a coroutine, run to its
// result when the host calls it.
package expo.modules.kotlin.functions

import kotlinx.coroutines.runBlocking

class AsyncFunctionBuilder(internal val declare: ((Array<out Any?>) -> Any?) -> Unit)

infix fun <R> AsyncFunctionBuilder.Coroutine(body: suspend () -> R) {
    /**
     * This blocks the caller until the body ends, unlike Expo, which runs it in the module's
     * coroutine scope and resolves a promise.
     */
    declare { runBlocking { body() } }
}
