// Stand-in for the com.yazilimekibi.instalib SDK (and the network behind it): what the SDK asks of
// the application about being in the foreground.
package com.yazilimekibi.instalib

interface IAppLifecycle {
    val currentState: Boolean
    fun onAppBackgrounded()
    fun onAppForegrounded()
}
