/*
 * Stand-in for the Umbra server, which can't be had here: a small server on 127.0.0.1 (a free
 * port), TLS with a self-signed certificate made when it starts, answering the HTTP upgrade on
 * Protocol.HTTP_PATH only. It runs the server side of Handshake.client with its own static X25519
 * key; a client static key not on its allowed list gets the connection closed. The hello assigns
 * an address and DNS servers. Then it serves records: an IPv4 ICMP echo request in a DATA record
 * is answered with its echo reply, a keepalive CTRL with CTRL_REPLY; CLOSE ends the session, and
 * closeSessions() sends CLOSE itself.
 */
package com.jaldanex.umbra.stubs

import com.jaldanex.umbra.protocol.CryptoUtil
import com.jaldanex.umbra.protocol.KeyPair
import com.jaldanex.umbra.protocol.Protocol
import com.jaldanex.umbra.protocol.SessionKeys
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class UmbraServerStub(private val assignedIp: String, private val dns: List<String>) : Closeable {
    val staticKey: KeyPair = KeyPair.generate()

    /** Client static public keys, as KeyPair.encode gives them, that may connect. */
    val allowed = CopyOnWriteArraySet<String>()

    /** Keepalive CTRL records received. */
    val keepalives = AtomicInteger()

    private val sessions = CopyOnWriteArrayList<Pair<SessionKeys, OutputStream>>()
    private val server: ServerSocket =
        tlsContext().serverSocketFactory.createServerSocket(0, 16, InetAddress.getLoopbackAddress())

    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "umbra-stub") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { socket.use { serve(it) } } }
            }
        }
    }

    /** Ends every live session with a CLOSE record. */
    fun closeSessions() {
        for ((keys, out) in sessions) runCatching { keys.writeRecord(out, Protocol.TYPE_CLOSE, ByteArray(0)) }
    }

    override fun close() = server.close()

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        val request = readHeaders(input)
        if (request.substringAfter(' ').substringBefore(' ') != Protocol.HTTP_PATH) {
            output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        output.write(
            ("HTTP/1.1 101 Switching Protocols\r\nConnection: Upgrade\r\n" +
                "Upgrade: ${Protocol.HTTP_UPGRADE}\r\n\r\n").toByteArray()
        )
        output.flush()
        val keys = handshake(input, output) ?: return
        val session = keys to output
        sessions += session
        try {
            while (true) {
                val (type, payload) = keys.readRecord(input)
                when (type) {
                    Protocol.TYPE_DATA -> echoReply(payload)?.let {
                        keys.writeRecord(output, Protocol.TYPE_DATA, it)
                    }
                    Protocol.TYPE_CTRL -> if (payload.firstOrNull() == Protocol.CTRL_KEEPALIVE.toByte()) {
                        keepalives.incrementAndGet()
                        keys.writeRecord(output, Protocol.TYPE_CTRL, byteArrayOf(Protocol.CTRL_REPLY.toByte()))
                    }
                    Protocol.TYPE_CLOSE -> return
                }
            }
        } finally {
            sessions -= session
        }
    }

    /** The request up to its blank line, byte by byte, so that nothing after it is consumed. */
    private fun readHeaders(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) break
            head.append(b.toChar())
        }
        return head.toString()
    }

    /** The server side of Handshake.client; null for a client key that is not allowed. */
    private fun handshake(input: InputStream, output: OutputStream): SessionKeys? {
        val hs1 = SessionKeys.readRaw(input)
        val prefix = hs1.copyOfRange(0, 65)
        val clientEph = hs1.copyOfRange(1, 33)
        val clientStatic = hs1.copyOfRange(33, 65)
        if (KeyPair.encode(clientStatic) !in allowed) return null
        val es = KeyPair.shared(staticKey.private, clientEph)
        val k1 = CryptoUtil.hkdf(es, null, "umbra-hs1".toByteArray(), 32)
        CryptoUtil.aeadOpen(k1, hs1.copyOfRange(65, 77), hs1.copyOfRange(77, hs1.size), prefix)

        val eph = KeyPair.generate()
        val shared = KeyPair.shared(eph.private, clientEph) + es + KeyPair.shared(eph.private, clientStatic)
        val ck = CryptoUtil.hkdf(shared, CryptoUtil.sha256(hs1 + eph.public), "umbra-session".toByteArray(), 32)
        fun key(label: String) = CryptoUtil.hkdf(ck, null, label.toByteArray(), 32)

        var hello = byteArrayOf(assignedIp.length.toByte()) + assignedIp.toByteArray() + dns.size.toByte()
        for (d in dns) hello += byteArrayOf(d.length.toByte()) + d.toByteArray()
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val head = byteArrayOf(Protocol.VERSION.toByte()) + eph.public
        SessionKeys.writeRaw(output, head + nonce + CryptoUtil.aeadSeal(key("umbra-hs2"), nonce, hello, head))
        return SessionKeys(key("s2c"), key("c2s"))
    }

    /** The echo reply to an IPv4 ICMP echo request, or null for any other packet. */
    private fun echoReply(packet: ByteArray): ByteArray? {
        if (packet.size < 28 || (packet[0].toInt() ushr 4) != 4 || packet[9].toInt() != 1) return null
        val ihl = (packet[0].toInt() and 0x0F) * 4
        if (packet.size < ihl + 8 || packet[ihl].toInt() != 8) return null
        val reply = packet.copyOf()
        packet.copyInto(reply, 12, 16, 20)
        packet.copyInto(reply, 16, 12, 16)
        reply[ihl] = 0
        putChecksum(reply, 10, 0, ihl)
        putChecksum(reply, ihl + 2, ihl, reply.size - ihl)
        return reply
    }

    private fun putChecksum(b: ByteArray, at: Int, off: Int, len: Int) {
        b[at] = 0
        b[at + 1] = 0
        var sum = 0
        for (i in off until off + len step 2) {
            val lo = if (i + 1 < off + len) b[i + 1].toInt() and 0xFF else 0
            sum += ((b[i].toInt() and 0xFF) shl 8) or lo
        }
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        b[at] = (sum.inv() ushr 8).toByte()
        b[at + 1] = sum.inv().toByte()
    }

    private fun tlsContext(): SSLContext {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=umbra-stub")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000), name, pair.public
        ).build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
        val cert = JcaX509CertificateConverter().getCertificate(holder)
        val password = "stub".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("stub", pair.private, password, arrayOf(cert))
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(managers, null, null) }
    }
}
