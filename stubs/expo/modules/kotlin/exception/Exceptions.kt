// Stand-in for the Expo modules runtime's exceptions (expo.modules.kotlin.exception).
package expo.modules.kotlin.exception

object Exceptions {
    class ReactContextLost : IllegalStateException("The React context has been lost")
}
