/*
 * Holds X25519 key pairs and the helpers around them. These create pairs from random or given
 * private bytes, compute shared secrets, and convert keys to and from Base64 text.
 */
package com.jaldanex.umbra.protocol

import java.security.SecureRandom
import java.util.Base64

import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * Data class equality on ByteArray properties compares references, not contents.
 */
data class KeyPair(val `private`: ByteArray, val `public`: ByteArray) {
    companion object {
        fun generate(): KeyPair {
            val priv = ByteArray(32).also { SecureRandom().nextBytes(it) }
            clamp(priv)
            val pub = ByteArray(32)
            X25519.scalarMultBase(priv, 0, pub, 0)
            return KeyPair(priv, pub)
        }

        fun fromPrivate(privIn: ByteArray): KeyPair {
            require(privIn.size == 32)
            val priv = privIn.copyOf()
            clamp(priv)
            val pub = ByteArray(32)
            X25519.scalarMultBase(priv, 0, pub, 0)
            return KeyPair(priv, pub)
        }

        /**
         * Clamps a copy, so unclamped private bytes still work and the caller's array is not
         * changed.
         */
        fun shared(priv: ByteArray, peerPub: ByteArray): ByteArray {
            val out = ByteArray(32)
            val p = priv.copyOf(); clamp(p)
            X25519.scalarMult(p, 0, peerPub, 0, out, 0)
            return out
        }

        fun encode(key: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(key)

        fun decode(s: String): ByteArray {
            // Tries the URL-safe alphabet first and falls back to the standard one. Either way,
            // the result must be exactly 32 bytes.
            val raw = try { Base64.getUrlDecoder().decode(s) } catch (_: IllegalArgumentException) { Base64.getDecoder().decode(s) }
            require(raw.size == 32) { "key length ${raw.size}" }
            return raw
        }

        /**
         * Clears the low 3 bits of byte 0, clears the top bit of byte 31 and sets bit 6 of byte
         * 31.
         */
        private fun clamp(k: ByteArray) {
            k[0] = (k[0].toInt() and 0xF8).toByte()
            k[31] = (k[31].toInt() and 0x7F).toByte()
            k[31] = (k[31].toInt() or 0x40).toByte()
        }
    }
}
