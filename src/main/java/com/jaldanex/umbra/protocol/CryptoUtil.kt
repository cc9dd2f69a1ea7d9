/*
 * Wraps BouncyCastle primitives: HKDF and HMAC over SHA-256, plain SHA-256, and ChaCha20-Poly1305
 * sealing and opening. Each call builds its own digest, cipher or MAC, so no state is shared
 * between calls.
 */
package com.jaldanex.umbra.protocol

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter

/** Small crypto helpers. */
object CryptoUtil {
    fun hkdf(secret: ByteArray, salt: ByteArray?, info: ByteArray, length: Int): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        // HKDF with SHA-256 can produce at most 255 * 32 = 8160 bytes; length sets both the array
        // size and the number of bytes generated.
        gen.init(HKDFParameters(secret, salt, info))
        return ByteArray(length).also { gen.generateBytes(it, 0, length) }
    }

    fun sha256(data: ByteArray): ByteArray {
        val d = SHA256Digest()
        d.update(data, 0, data.size)
        return ByteArray(32).also { d.doFinal(it, 0) }
    }

    /** ChaCha20-Poly1305 AEAD seal. Returns ciphertext||tag (16-byte tag). */
    fun aeadSeal(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray?): ByteArray {
        require(key.size == 32) { "chacha20 key must be 32 bytes" }
        require(nonce.size == 12) { "chacha20-poly1305 nonce must be 12 bytes" }
        val cipher = ChaCha20Poly1305()
        // 128 is the Poly1305 tag length in bits, so the output is the plaintext plus 16 bytes:
        // 100 bytes in gives 116 out. A nonce must never be reused with the same key.
        cipher.init(true, AEADParameters(KeyParameter(key), 128, nonce, aad))
        var out = ByteArray(cipher.getOutputSize(plaintext.size))
        var n = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
        n += cipher.doFinal(out, n)
        // Trims the buffer when fewer bytes were written than getOutputSize reserved.
        if (n != out.size) out = out.copyOf(n)
        return out
    }

    /** ChaCha20-Poly1305 AEAD open. Throws on authentication failure. */
    fun aeadOpen(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray?): ByteArray {
        require(key.size == 32) { "chacha20 key must be 32 bytes" }
        require(nonce.size == 12) { "chacha20-poly1305 nonce must be 12 bytes" }
        val cipher = ChaCha20Poly1305()
        cipher.init(false, AEADParameters(KeyParameter(key), 128, nonce, aad))
        // The reserved size is the ciphertext length minus the 16-byte tag.
        var out = ByteArray(cipher.getOutputSize(ciphertext.size))
        try {
            var n = cipher.processBytes(ciphertext, 0, ciphertext.size, out, 0)
            n += cipher.doFinal(out, n)
            if (n != out.size) out = out.copyOf(n)
            return out
        } catch (e: InvalidCipherTextException) {
            throw IllegalArgumentException("aead open failed", e)
        }
    }

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val mac = HMac(SHA256Digest())
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        // macSize is 32 bytes for SHA-256.
        return ByteArray(mac.macSize).also { mac.doFinal(it, 0) }
    }
}
