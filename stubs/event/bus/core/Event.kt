// Stand-in for the event.bus.core event type (not served here): a payload that is handled once.
package event.bus.core

class Event(var handled: Boolean, val data: Any?) {
    /** Runs block unless this event was handled before, and marks it handled. */
    fun handle(block: () -> Unit) {
        if (handled) return
        handled = true
        block()
    }
}
