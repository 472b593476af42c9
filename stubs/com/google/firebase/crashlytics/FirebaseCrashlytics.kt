// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics). The real library resolves
// but is not used: it cannot start without a configured Firebase project (a google-services app
// id and API key, and FirebaseApp, which this build does not have). This one writes what the app
// reports to the log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) {
        Log.e(TAG, "recorded exception", throwable)
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val shared by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = shared
    }
}
