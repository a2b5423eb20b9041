// Stand-in for the updates runtime's state context, which it hands to its observer when its
// state changes (outside code that no registry serves).
package state

class UpdatesStateContext
