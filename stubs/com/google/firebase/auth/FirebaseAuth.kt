// Stand-in for Firebase Auth (com.google.firebase.auth), not served here: only the anonymous
// sign-in the app makes. It grants nothing beyond an anonymous session on this device.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    private var currentUser: FirebaseUser? = null

    /** Completes with the anonymous user of this process, made on the first call. */
    fun signInAnonymously(): Task<AuthResult> {
        val user = synchronized(this) {
            currentUser ?: FirebaseUser(UUID.randomUUID().toString()).also { currentUser = it }
        }
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseUser internal constructor(val uid: String) {
    val isAnonymous: Boolean get() = true
}
