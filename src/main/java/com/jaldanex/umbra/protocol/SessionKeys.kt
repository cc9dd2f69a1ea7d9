/*
 * Frames records with a 4-byte big-endian length. After the handshake, each record is sealed under
 * a per-direction key with a counter nonce. The static raw helpers carry the handshake messages
 * unsealed. Reads must receive records in the order they were sent, because each side's counter
 * only advances.
 */
package com.jaldanex.umbra.protocol

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

class SessionKeys(
    private val sendKey: ByteArray,
    private val recvKey: ByteArray,
) {
    /**
     * Each counter is both the sequence number and the nonce source; nonceFrom(n) must never
     * repeat under one key.
     */
    private var sendN: Long = 0
    private var recvN: Long = 0
    private val writeLock = Any()

    fun writeRecord(out: OutputStream, type: Int, payload: ByteArray) {
        // The lock keeps counter use and the frame write atomic. Without it, concurrent writers
        // could interleave frames or send counters out of order.
        synchronized(writeLock) {
            val plain = ByteArray(1 + payload.size)
            plain[0] = type.toByte()
            System.arraycopy(payload, 0, plain, 1, payload.size)
            val nonce = nonceFrom(sendN++)
            val ct = CryptoUtil.aeadSeal(sendKey, nonce, plain, null)
            val dos = DataOutputStream(out)
            dos.writeInt(ct.size)
            dos.write(ct)
            dos.flush()
        }
    }

    fun readRecord(input: InputStream): Pair<Int, ByteArray> {
        val dis = DataInputStream(input)
        val n = dis.readInt()
        // The accepted lengths are 16 through 65551; anything else is rejected before any
        // allocation.
        require(n in 16 until (16 + 65536)) { "bad frame len $n" }
        val ct = ByteArray(n)
        dis.readFully(ct)
        // The counter advances even if opening fails, so after a failure the stream cannot
        // resynchronize.
        val nonce = nonceFrom(recvN++)
        val plain = CryptoUtil.aeadOpen(recvKey, nonce, ct, null)
        require(plain.isNotEmpty())
        val type = plain[0].toInt() and 0xFF
        return type to plain.copyOfRange(1, plain.size)
    }

    companion object {
        fun writeRaw(out: OutputStream, data: ByteArray) {
            val dos = DataOutputStream(out)
            dos.writeInt(data.size)
            dos.write(data)
            dos.flush()
        }

        fun readRaw(input: InputStream): ByteArray {
            val dis = DataInputStream(input)
            val n = dis.readInt()
            require(n in 0 until 65536) { "bad raw len $n" }
            return ByteArray(n).also { dis.readFully(it) }
        }

        /**
         * The 12-byte nonce is 4 zero bytes followed by the 8-byte big-endian counter. For
         * example, counter 1 gives eleven zero bytes and then 0x01.
         */
        private fun nonceFrom(counter: Long): ByteArray {
            val bb = ByteBuffer.allocate(12)
            bb.putInt(0)
            bb.putLong(counter)
            return bb.array()
        }
    }
}
