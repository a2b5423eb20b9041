package expo.modules.nextapp.launch

/**
 * Events that NetworkUtilModule sends to JS; each is named by its constant.
 */
enum class DeviceNetworkJSEvent {
    /**
     * JS listens by the constant's name, so renaming it breaks listeners.
     */
    StateChange
}
