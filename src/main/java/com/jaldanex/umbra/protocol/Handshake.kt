/*
 * Runs the client side of a key exchange over one stream. It sends a single length-prefixed
 * message carrying the protocol version, a fresh ephemeral public key, the client's static public
 * key, and a sealed timestamp and name. It then reads the server's reply, which carries the
 * server's ephemeral key. Three X25519 secrets and a hash of the exchange feed CryptoUtil.hkdf,
 * which yields one key for each direction and a key that opens the server hello.
 */
package com.jaldanex.umbra.protocol

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom

object Handshake {

    fun client(
        input: InputStream,
        output: OutputStream,
        clientStatic: KeyPair,
        serverStaticPub: ByteArray,
        clientName: String,
    ): Pair<SessionKeys, ServerHello> {
        val clientEph = KeyPair.generate()

        val es = KeyPair.shared(clientEph.`private`, serverStaticPub)
        // k1 depends only on the client ephemeral and the server static key, so the first payload
        // can be sealed before the server has replied.
        val k1 = CryptoUtil.hkdf(es, null, "umbra-hs1".toByteArray(), 32)
        val nonce1 = ByteArray(12).also { SecureRandom().nextBytes(it) }

        // payload1: timestamp(8) + name_len(1) + name(utf8)
        val nameBytes = clientName.toByteArray().let { if (it.size > 255) it.copyOf(255) else it }
        val pt1 = ByteBuffer.allocate(8 + 1 + nameBytes.size)
            .putLong(System.currentTimeMillis() / 1000)
            .put(nameBytes.size.toByte())
            .put(nameBytes)
            .array()
        // The prefix is 65 bytes: version, ephemeral key and static key. It goes out in clear but
        // is passed as associated data, so altering any of its bytes makes the seal fail to open.
        val prefix = ByteArray(1 + 32 + 32).apply {
            this[0] = Protocol.VERSION.toByte()
            System.arraycopy(clientEph.`public`, 0, this, 1, 32)
            System.arraycopy(clientStatic.`public`, 0, this, 33, 32)
        }
        val ct1 = CryptoUtil.aeadSeal(k1, nonce1, pt1, prefix)
        val hs1 = prefix + nonce1 + ct1
        SessionKeys.writeRaw(output, hs1)
        output.flush()

        val hs2 = try {
            SessionKeys.readRaw(input)
        } catch (e: EOFException) {
            throw IllegalStateException(
                "handshake EOF (unauthorized or server closed) — re-import umbra:// from cabinet",
                e,
            )
        }
        // The minimum reply is 61 bytes: 1 version byte, 32 key bytes, a 12-byte nonce and at
        // least 16 bytes of ciphertext.
        require(hs2.size >= 1 + 32 + 12 + 16 && (hs2[0].toInt() and 0xFF) == Protocol.VERSION) { "bad hs2" }
        val serverEph = hs2.copyOfRange(1, 33)
        val nonce2 = hs2.copyOfRange(33, 45)
        val ct2 = hs2.copyOfRange(45, hs2.size)

        val ee = KeyPair.shared(clientEph.`private`, serverEph)
        val se = KeyPair.shared(clientStatic.`private`, serverEph)
        // The order ee, es, se is part of the key input; reordering changes every derived key.
        val shared = ee + es + se

        // The hash covers all of hs1 plus the server ephemeral key, binding the session keys to
        // both messages.
        val th = CryptoUtil.sha256(hs1 + serverEph)
        val ck = CryptoUtil.hkdf(shared, th, "umbra-session".toByteArray(), 32)
        val kC2S = CryptoUtil.hkdf(ck, null, "c2s".toByteArray(), 32)
        val kS2C = CryptoUtil.hkdf(ck, null, "s2c".toByteArray(), 32)
        val k2 = CryptoUtil.hkdf(ck, null, "umbra-hs2".toByteArray(), 32)
        // This associated data matches the first 33 bytes of hs2, so the version and the server
        // key are authenticated.
        val aad2 = byteArrayOf(Protocol.VERSION.toByte()) + serverEph
        val pt2 = CryptoUtil.aeadOpen(k2, nonce2, ct2, aad2)
        return SessionKeys(kC2S, kS2C) to decodeHello(pt2)
    }

    /**
     * Expects ip_len(1), ip, dns_count(1), then len(1) and a name for each DNS entry. For example,
     * bytes 3,'a','b','c',0 give the IP "abc" and no DNS. Strings use the platform default
     * charset.
     */
    private fun decodeHello(b: ByteArray): ServerHello {
        require(b.isNotEmpty())
        var i = 0
        val ipLen = b[i++].toInt() and 0xFF
        // This check also guarantees that the dns_count byte is present.
        require(b.size >= i + ipLen + 1)
        val ip = String(b, i, ipLen); i += ipLen
        val dnsCount = b[i++].toInt() and 0xFF
        val dns = ArrayList<String>()
        for (d in 0 until dnsCount) {
            require(i < b.size)
            val l = b[i++].toInt() and 0xFF
            require(i + l <= b.size)
            dns.add(String(b, i, l)); i += l
        }
        return ServerHello(ip, dns)
    }
}
