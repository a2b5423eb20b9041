// Stand-in for the Expo modules runtime (expo.modules.kotlin), which no registry serves for the
// JVM: what a module reaches of its app, here just the React context.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
