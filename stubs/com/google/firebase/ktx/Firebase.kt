// Stand-in for Firebase KTX's entry point (com.google.firebase.ktx.Firebase), which the Auth,
// Firestore and Remote Config stand-ins hang on; those libraries are not served here.
package com.google.firebase.ktx

import android.content.Context

object Firebase {
    /**
     * The application the stand-ins keep their files under. The real SDK learns it from a content
     * provider merged into the manifest; here it is asked of the running process.
     */
    internal val appContext: Context by lazy {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }
}
