/*
 * Checks CryptoVerifier's proof-of-work solver against a direct SHA-256 of "challenge|nonce", and
 * checks that verify answers false, not an exception, for empty or forged signatures.
 */
package com.fenvinia.android

import com.fenvinia.android.data.CryptoVerifier
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoVerifierTest {
    @Test
    fun powAnswerHasTheAskedZeroPrefix() {
        val nonce = CryptoVerifier.solvePow("challenge-42", 3)
        val hash = MessageDigest.getInstance("SHA-256").digest("challenge-42|$nonce".toByteArray())
        // Difficulty 3 means three leading zero hex digits, which is twelve zero bits.
        assertTrue(hash.joinToString("") { "%02x".format(it) }.startsWith("000"))
        assertThrows(IllegalArgumentException::class.java) { CryptoVerifier.solvePow("", 1) }
        assertThrows(IllegalArgumentException::class.java) { CryptoVerifier.solvePow("c", 9) }
        assertThrows(IllegalArgumentException::class.java) { CryptoVerifier.solvePow("c", -1) }
    }

    @Test
    fun verifyRefusesEmptyAndForgedSignatures() {
        assertFalse(CryptoVerifier.verify("{\"a\":1}", ""))
        // The 64 bytes counting 0 to 63 have a signature's size but are forged, so verify must
        // give false.
        assertFalse(CryptoVerifier.verify("{\"a\":1}", Base64.getEncoder().encodeToString(ByteArray(64) { it.toByte() })))
    }
}
