// Stand-in for the event.bus.core event type (not served here): an event that is handled once
// (nothing reads its payload).
package event.bus.core

class Event(var handled: Boolean, data: Any?) {
    /** Runs block unless this event was handled before, and marks it handled. */
    fun handle(block: () -> Unit) {
        if (handled) return
        handled = true
        block()
    }
}
