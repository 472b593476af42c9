// Stand-in for Cloud Firestore KTX (com.google.firebase.firestore.ktx.firestore), not served here.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
