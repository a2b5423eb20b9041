// Stand-in for the Expo modules runtime (expo.modules.kotlin.modules), which no registry serves
// for the JVM. A module declares its name, functions, events and hooks in definition(); the host
// (the JS side, played by tests and the README's host example) calls the functions by name,
// starts and stops observing events, destroys the module and receives what sendEvent sends.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunctionBuilder

abstract class Module {
    lateinit var appContext: AppContext

    /** Where the host receives sent events: the event's name and its body. */
    var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(event: Enum<*>, body: Map<String, Any?>? = null) {
        eventListener?.invoke(event.name, body)
    }
}

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    private val functions: Map<String, (Array<out Any?>) -> Any?>,
    private val startObservers: Map<String, () -> Unit>,
    private val stopObservers: Map<String, () -> Unit>,
    private val destroyers: List<() -> Unit>
) {
    /** Calls a declared function; async and coroutine functions run to their result. */
    fun call(function: String, vararg args: Any?): Any? =
        (functions[function] ?: throw NoSuchElementException("No function $function in $name"))(args)

    fun startObserving(event: String) = startObservers[event]?.invoke()

    fun stopObserving(event: String) = stopObservers[event]?.invoke()

    fun destroy() = destroyers.forEach { it() }
}

class ModuleDefinitionBuilder {
    private var name = ""
    private val events = mutableListOf<String>()
    private val functions = mutableMapOf<String, (Array<out Any?>) -> Any?>()
    private val startObservers = mutableMapOf<String, () -> Unit>()
    private val stopObservers = mutableMapOf<String, () -> Unit>()
    private val destroyers = mutableListOf<() -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun <R> Function(name: String, body: () -> R) {
        functions[name] = { body() }
    }

    // The one-parameter forms are member extensions, so that a lambda with no parameters
    // resolves to the member form above.
    @Suppress("UNCHECKED_CAST")
    fun <R, P0> ModuleDefinitionBuilder.Function(name: String, body: (P0) -> R) {
        functions[name] = { args -> body(args[0] as P0) }
    }

    /**
     * In this stub an async function runs on the calling thread and call() returns its value,
     * unlike Expo, where the JS side gets a promise.
     */
    fun <R> AsyncFunction(name: String, body: () -> R) = Function(name, body)

    fun <R, P0> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0) -> R) =
        Function(name, body)

    fun AsyncFunction(name: String) = AsyncFunctionBuilder { functions[name] = it }

    fun OnStartObserving(event: Enum<*>, body: () -> Unit) {
        startObservers[event.name] = body
    }

    fun OnStopObserving(event: Enum<*>, body: () -> Unit) {
        stopObservers[event.name] = body
    }

    fun OnDestroy(body: () -> Unit) {
        destroyers += body
    }

    fun build() = ModuleDefinitionData(name, events, functions, startObservers, stopObservers, destroyers)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
