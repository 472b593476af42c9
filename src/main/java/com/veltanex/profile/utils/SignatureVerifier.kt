/*
 * Verifies purchase data with the platform's KeyFactory and Signature classes and turns every
 * error into false.
 */
package com.veltanex.profile.utils

import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase payload against its SHA256WithRSA signature and a Base64 X.509 public key.
 */
object SignatureVerifier {

    /**
     * Any error (a missing value, bad Base64, a bad key) counts as a failed check.
     */
    fun verify(content: String?, sign: String?, publicKey: String): Boolean {
        return try {
            val keyFactory = KeyFactory.getInstance("RSA")
            // The key string must be Base64 of a DER X.509 public key. A malformed string throws
            // and ends in the catch.
            val key = keyFactory.generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
            val signature = Signature.getInstance("SHA256WithRSA")
            signature.initVerify(key)
            // The payload is hashed as UTF-8 bytes, so it must be exactly the string that was
            // signed.
            signature.update(content!!.toByteArray(Charsets.UTF_8))
            // A signature that does not match returns false without throwing, so a mismatch and an
            // error look the same to the caller.
            signature.verify(Base64.decode(sign, Base64.DEFAULT))
        } catch (e: Exception) {
            Log.e("HuaweiInAppPurchase", "verify signature failed: " + e.message)
            false
        }
    }
}
