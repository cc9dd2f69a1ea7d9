package com.jaldanex.umbra.protocol

import android.net.VpnService
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * One tunnel to the Umbra server: TCP (kept out of the VPN), TLS, an HTTP upgrade to
 * [Protocol.HTTP_PATH], then [Handshake.client]; records go through the handshake's [SessionKeys].
 */
class UmbraSession(private val bundle: Bundle, private val vpnService: VpnService) {

    /** The server's hello; null until [connect] returns. */
    var hello: ServerHello? = null
        private set

    private val socket = Socket()
    private lateinit var input: InputStream
    private lateinit var output: OutputStream
    private lateinit var keys: SessionKeys

    @Volatile
    private var closed = false

    fun connect() {
        val given = bundle.server.substringAfterLast(':', "").toIntOrNull()
        val host = if (given == null) bundle.server else bundle.server.substringBeforeLast(':')
        val port = given ?: 443
        vpnService.protect(socket)
        socket.connect(InetSocketAddress(host, port), TIMEOUT_MS)
        // The timeout covers the handshake only: afterwards reads wait for traffic.
        socket.soTimeout = TIMEOUT_MS

        val tls = tlsFactory().createSocket(socket, host, port, true) as SSLSocket
        if (!bundle.tlsInsecure) {
            tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        }
        tls.startHandshake()
        input = tls.inputStream
        output = tls.outputStream

        output.write(
            ("GET ${Protocol.HTTP_PATH} HTTP/1.1\r\nHost: $host\r\n" +
                "Connection: Upgrade\r\nUpgrade: ${Protocol.HTTP_UPGRADE}\r\n\r\n").toByteArray()
        )
        output.flush()
        val status = readLine()
        require(status.split(' ').getOrNull(1) == "101") { "http upgrade refused: $status" }
        while (readLine().isNotEmpty()) { /* skip the reply's headers */ }

        val (sessionKeys, serverHello) = Handshake.client(
            input, output,
            KeyPair.fromPrivate(KeyPair.decode(bundle.clientPrivateKey)),
            KeyPair.decode(bundle.serverPublicKey),
            bundle.name,
        )
        keys = sessionKeys
        hello = serverHello
        socket.soTimeout = 0
    }

    fun writeRecord(type: Int, payload: ByteArray) = keys.writeRecord(output, type, payload)

    /** After a local [close], a CLOSE record instead of the failed read. */
    fun readRecord(): Pair<Int, ByteArray> = try {
        keys.readRecord(input)
    } catch (e: Exception) {
        if (closed) Protocol.TYPE_CLOSE to ByteArray(0) else throw e
    }

    fun close() {
        if (closed) return
        closed = true
        if (::keys.isInitialized) runCatching { writeRecord(Protocol.TYPE_CLOSE, ByteArray(0)) }
        // Closing the TCP socket also ends a read that another thread is blocked in.
        runCatching { socket.close() }
    }

    /** One header line of the upgrade reply, read byte by byte: the binary frames follow at once. */
    private fun readLine(): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) throw EOFException("unexpected eof in http upgrade")
            if (b == '\n'.code) return line.toString(Charsets.UTF_8.name()).trimEnd('\r')
            line.write(b)
        }
    }

    private fun tlsFactory(): SSLSocketFactory {
        if (!bundle.tlsInsecure) return SSLContext.getDefault().socketFactory
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        return SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
            .socketFactory
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
