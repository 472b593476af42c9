// Stand-in for Cloud Firestore (com.google.firebase.firestore), not served here: the
// collection(..).document(..).set(map) writes the app makes. Each document is kept as a JSON file,
// <files dir>/firestore/<collection>/<document>.json, where a reader on the device finds it.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase
import org.json.JSONObject
import java.io.File

class FirebaseFirestore private constructor(private val root: File) {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(File(root, collectionPath))

    companion object {
        private val shared by lazy { FirebaseFirestore(File(Firebase.appContext.filesDir, "firestore")) }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

class CollectionReference internal constructor(private val dir: File) {
    fun document(documentPath: String): DocumentReference = DocumentReference(File(dir, "$documentPath.json"))
}

class DocumentReference internal constructor(private val file: File) {
    /** Replaces the document with the given map; the task fails if the file cannot be written. */
    fun set(data: Any): Task<Void> {
        return try {
            val json = JSONObject(data as Map<*, *>)
            file.parentFile?.mkdirs()
            file.writeText(json.toString())
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}
