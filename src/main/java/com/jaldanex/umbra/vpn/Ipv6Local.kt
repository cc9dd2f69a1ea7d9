/*
 * Builds an ICMPv6 Destination Unreachable (no route) reply to an IPv6 packet, sent from fd00::1
 * back to that packet's source. destinationUnreachable checks the packet with isIpv6, fills a new
 * header and ICMPv6 body, and quotes the start of the original packet. It then stores the checksum
 * that icmpv6Checksum sums over the pseudo-header and the message.
 */
package com.jaldanex.umbra.vpn

import kotlin.math.min

object Ipv6Local {

    /** fd00::1, the VPN's own unique-local address. */
    val VPN_ULA = ByteArray(16).also { it[0] = 0xFD.toByte(); it[15] = 1 }

    private val ICMPV6_DEST_UNREACH = 1
    private val ICMPV6_CODE_NO_ROUTE = 0

    fun isIpv6(packet: ByteArray, length: Int): Boolean {
        if (length < 40) return false
        return (packet[0].toInt() and 0xFF) ushr 4 == 6
    }

    fun destinationUnreachable(packet: ByteArray, length: Int): ByteArray? {
        if (!isIpv6(packet, length)) return null
        // На ICMPv6-сообщения об ошибках (типы 1..4) не отвечаем.
        if ((packet[6].toInt() and 0xFF) == 58) {
            // With no byte after the 40-byte header, the type is -1, so a reply is still built.
            val icmpType = if (length > 40) packet[40].toInt() and 0xFF else -1
            if (icmpType in 1..4) return null
        }

        val origSrc = packet.copyOfRange(8, 24)
        // A 1500-byte packet quotes 1232 bytes, giving icmpLen 1240 and totalLen 1280, the IPv6
        // minimum MTU.
        val quoteLen = min(length, 1232)
        val icmpLen = 8 + quoteLen
        val totalLen = 40 + icmpLen
        val out = ByteArray(totalLen)

        out[0] = 0x60.toByte()
        out[4] = ((icmpLen ushr 8) and 0xFF).toByte()
        out[5] = (icmpLen and 0xFF).toByte()
        out[6] = 58
        out[7] = 64
        System.arraycopy(VPN_ULA, 0, out, 8, 16)
        System.arraycopy(origSrc, 0, out, 24, 16)

        out[40] = ICMPV6_DEST_UNREACH.toByte()
        out[41] = ICMPV6_CODE_NO_ROUTE.toByte()
        System.arraycopy(packet, 0, out, 48, quoteLen)

        // Runs while bytes 42 and 43 are still zero, since the checksum field must be zero while
        // it is summed.
        val csum = icmpv6Checksum(VPN_ULA, origSrc, out, 40, icmpLen)
        out[42] = ((csum ushr 8) and 0xFF).toByte()
        out[43] = (csum and 0xFF).toByte()
        return out
    }

    internal fun icmpv6Checksum(
        src: ByteArray,
        dst: ByteArray,
        icmp: ByteArray,
        icmpOff: Int,
        icmpLen: Int
    ): Int {
        var sum = 0L
        fun addBytes(bytes: ByteArray, off: Int, len: Int) {
            var j = 0
            while (j + 1 < len) {
                sum += ((bytes[off + j].toInt() and 0xFF) shl 8) or
                    (bytes[off + j + 1].toInt() and 0xFF)
                j += 2
            }
            if (len % 2 != 0) {
                sum += (bytes[off + len - 1].toInt() and 0xFF) shl 8
            }
        }
        addBytes(src, 0, 16)
        addBytes(dst, 0, 16)
        addBytes(byteArrayOf(0, 0, (icmpLen ushr 8).toByte(), icmpLen.toByte()), 0, 4)
        addBytes(byteArrayOf(0, 0, 0, 58), 0, 4)
        addBytes(icmp, icmpOff, icmpLen)
        // Folds carries back into the low 16 bits, and the next line takes the one's complement,
        // as the Internet checksum requires.
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum ushr 16)
        return (sum.inv() and 0xFFFF).toInt()
    }
}
