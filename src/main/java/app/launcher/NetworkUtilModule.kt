/*
 * Bridges network-state monitoring to JavaScript. A lazily built NetworkChecker supplies the
 * connection state on request and pushes changes as StateChange events while JavaScript observes
 * them. Event names are derived by reflection from the DeviceNetworkJSEvent enum. Starting
 * observation registers a callback, and both stopping observation and destroying the module
 * unregister every callback on the checker.
 */
package app.launcher

import android.content.Context

import app.netcheck.NetworkChecker
import app.netstate.info

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.nextapp.launch.DeviceNetworkJSEvent

import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.primaryConstructor

class NetworkUtilModule : Module() {
    /**
     * Throws ReactContextLost when the React context is gone, so the first use of client fails
     * without one.
     */
    private val context: Context get() = this.appContext.reactContext ?: throw Exceptions.ReactContextLost()
    private val client by lazy {
        NetworkChecker(context)
    }

    override fun definition() = ModuleDefinition {
        Name("NetworkUtil")

        // Event names come from the enum's single string constructor property, or from the constant names otherwise
        val enumEvents = DeviceNetworkJSEvent::class.primaryConstructor?.let { constructor ->
            this@NetworkUtilModule.run {
                // Unless the primary constructor has exactly one parameter, this yields null and
                // the constant names are used instead.
                if (constructor.parameters.size != 1) return@let null
                val prop = constructor.parameters.first().name
                val property = DeviceNetworkJSEvent::class.declaredMemberProperties
                    .find { it.name == prop }
                    ?: throw IllegalArgumentException("Cannot find a property for $prop parameter")
                val type = property.returnType.classifier
                if (type != String::class) {
                    throw IllegalArgumentException("The enum parameter has to be a string.")
                }
                // Reads that string property from each constant, keeping the enum's declaration
                // order.
                DeviceNetworkJSEvent.values().map { property.get(it) as String }.toTypedArray()
            }
        } ?: DeviceNetworkJSEvent.values().map { it.name }.toTypedArray()

        Events(
            *enumEvents
        )

        this.OnStartObserving(DeviceNetworkJSEvent.StateChange) {
            this@NetworkUtilModule.client.registerCallback {
                this@NetworkUtilModule.sendEvent(
                    DeviceNetworkJSEvent.StateChange,
                    it.info()
                )
            }
        }

        this.OnDestroy {
            this@NetworkUtilModule.client.unregisterAll()
        }

        // Unregisters all callbacks on the checker, not only the one registered when observation
        // started.
        this.OnStopObserving(DeviceNetworkJSEvent.StateChange) {
            this@NetworkUtilModule.client.unregisterAll()
        }

        this.Function("setCustomValidationUrls") { urls: List<String> ->
            this@NetworkUtilModule.client.updateValidationUrls(urls)
        }

        // Runs as a coroutine and returns the current connection state converted by info().
        this.AsyncFunction("getNetworkStatus") Coroutine { ->
            this@NetworkUtilModule.client.run { getConnectionState().info() }
        }
    }
}
