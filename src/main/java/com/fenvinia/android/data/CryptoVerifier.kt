/*
 * Checks Ed25519 signatures over UTF-8 JSON payloads against one embedded Base64 public key, and
 * finds proof-of-work nonces by hashing "challenge|nonce" with SHA-256. Both functions are
 * stateless. Verification passes without checking whenever the embedded key string is empty.
 */
package com.fenvinia.android.data

import android.util.Base64
import java.security.MessageDigest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * 客户端安全校验：Ed25519 验签与 PoW 求解。
 * [EMBEDDED_PUBLIC_KEY] 为空时验签一律放行。
 */
object CryptoVerifier {
    const val EMBEDDED_PUBLIC_KEY = "dN5h7fpcjnbzNZRQDgfs0VVDg8V6GUqjppN2Fgouxj4="           // Base64，32 字节
    private const val MAX_POW_DIFFICULTY = 8

    /** 内置公钥是否已配置（空 = 旁路模式） */
    val enabled: Boolean get() = EMBEDDED_PUBLIC_KEY.isNotEmpty()

    /** 旁路模式下恒为 true；配了公钥时对 payload 做真实验签。 */
    fun verify(payloadJson: String, signatureB64: String): Boolean {
        if (!enabled) return true
        // Once a key is configured, a missing signature fails before any decoding happens.
        if (signatureB64.isEmpty()) return false
        return try {
            val pub = Base64.decode(EMBEDDED_PUBLIC_KEY, Base64.DEFAULT)
            val sig = Base64.decode(signatureB64, Base64.DEFAULT)
            val msg = payloadJson.toByteArray(Charsets.UTF_8)
            Ed25519Signer().apply {
                // Offset 0 reads the decoded key bytes from the start. A key of the wrong length
                // throws, and the catch below turns that into a failed check.
                init(false, Ed25519PublicKeyParameters(pub, 0))
                update(msg, 0, msg.size)
            }.verifySignature(sig)
        } catch (_: Exception) { false }
    }

    /** 求解 PoW：找 nonce 使 SHA256(challenge|nonce) 的前 difficulty 个 hex 为 0 */
    fun solvePow(challenge: String, difficulty: Int): String {
        if (challenge.isEmpty()) throw IllegalArgumentException("PoW 挑战缺失")
        // The cap of 8 hex zeros (32 bits) bounds the expected work to about 2^32 hashes.
        // Difficulty 0 accepts nonce 0 at once.
        if (difficulty < 0 || difficulty > MAX_POW_DIFFICULTY) {
            throw IllegalArgumentException("PoW 难度非法: $difficulty")
        }
        val prefix = "0".repeat(difficulty)
        var nonce = 0L
        val md = MessageDigest.getInstance("SHA-256")
        while (true) {
            val hash = md.digest("$challenge|$nonce".toByteArray(Charsets.UTF_8))
            val hex = hash.joinToString("") { "%02x".format(it) }
            // Example: difficulty 2 needs a hex digest starting with "00", which is about 1 nonce
            // in 256. Nonces are tried 0, 1, 2, … and the match is returned as a decimal string.
            if (hex.startsWith(prefix)) return nonce.toString()
            nonce++
        }
    }
}
