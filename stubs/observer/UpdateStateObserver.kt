// Stand-in for the updates runtime's state observer (outside code that no registry serves).
package observer

import state.UpdatesStateContext

interface UpdateStateObserver {
    fun onUpdateMessage(context: UpdatesStateContext)
}
