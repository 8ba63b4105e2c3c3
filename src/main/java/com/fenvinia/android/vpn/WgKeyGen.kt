package com.fenvinia.android.vpn

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/** 每次连接一对新的 WireGuard 临时密钥（X25519，Base64）。 */
object WgKeyGen {
    class KeyPair(val privateKeyB64: String, val publicKeyB64: String)

    fun generate(): KeyPair {
        val key = X25519PrivateKeyParameters(SecureRandom())
        val b64 = Base64.getEncoder()
        /**
         * Both keys are raw 32-byte X25519 values, so each Base64 string is 44 characters long.
         */
        return KeyPair(b64.encodeToString(key.encoded), b64.encodeToString(key.generatePublicKey().encoded))
    }
}
