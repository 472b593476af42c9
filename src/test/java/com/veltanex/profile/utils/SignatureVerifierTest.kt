package com.veltanex.profile.utils

import android.app.Application
import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignatureVerifierTest {

    @Test
    fun acceptsOnlyTheSignedContentUnderItsKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        val content = """{"productId":"month","purchaseState":0}"""
        val signer = Signature.getInstance("SHA256WithRSA").apply { initSign(keys.private) }
        signer.update(content.toByteArray())
        val sign = Base64.encodeToString(signer.sign(), Base64.NO_WRAP)

        assertTrue(SignatureVerifier.verify(content, sign, publicKey))
        assertFalse(SignatureVerifier.verify(content.replace("0}", "1}"), sign, publicKey))
        assertFalse(SignatureVerifier.verify(content, "not a signature", publicKey))
        assertFalse(SignatureVerifier.verify(null, sign, publicKey))
    }
}
