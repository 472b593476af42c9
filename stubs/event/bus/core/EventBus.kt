// Stand-in for the LiveData event bus the app imports as event.bus.core (not served here): one
// LiveData per string key; an observer gets the last event posted under its key, and an Event
// is handled once only, however many observers see it.
package event.bus.core

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

object EventBus {
    private val channels = HashMap<String, MutableLiveData<Event>>()

    private fun channel(key: String): MutableLiveData<Event> = synchronized(channels) {
        channels.getOrPut(key) { MutableLiveData() }
    }

    /** From the main thread the event is delivered at once, from any other thread soon after. */
    fun post(key: String, event: Event) {
        if (Looper.myLooper() == Looper.getMainLooper()) channel(key).value = event
        else channel(key).postValue(event)
    }

    fun observe(key: String, owner: LifecycleOwner, observer: Observer<Event>) {
        channel(key).observe(owner, observer)
    }
}
