// Stand-in for the com.yazilimekibi.instalib SDK (and the network behind it): the entry point that
// starts the SDK and hands out its repository.
package com.yazilimekibi.instalib

import android.app.Application
import java.io.File

class InstalibSDK {
    companion object {
        /** Set by initSDK. */
        lateinit var repository: IRepository
            private set

        internal lateinit var application: Application

        /**
         * The network: the JSON file named by the system property "instalib.network" when it is set,
         * else filesDir/instalib/network.json. Read again on every network call.
         */
        val networkFile: File
            get() = System.getProperty("instalib.network")?.let { File(it) }
                ?: File(application.filesDir, "instalib/network.json")

        /**
         * Starts the SDK on the application's files and calls back. There is no licence server: the
         * key is neither sent nor checked, and nothing is granted by it.
         */
        fun initSDK(application: Application, key: String, callback: () -> Unit) {
            this.application = application
            repository = Repository(LocalStore(File(application.filesDir, "instalib/store.json")), Network())
            callback()
        }
    }
}
