/*
 * Checks Ipv6Local.destinationUnreachable, which answers an IPv6 packet with an ICMPv6 error. The
 * reply comes from VPN_ULA and goes to the packet's source. It quotes as much of the original
 * packet as fits and carries a valid checksum. The method must return null for ICMPv6 error
 * messages, for IPv4 packets, and for a given length shorter than the IPv6 header.
 */
package com.jaldanex.umbra.vpn

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Ipv6LocalTest {
    /**
     * Builds a version 6 header with the given next header, source 2001::7 and destination
     * 2001::9, and leaves the payload length at zero.
     */
    private fun ipv6(length: Int, nextHeader: Int, firstPayloadByte: Int = 0) = ByteArray(length).also {
        it[0] = 0x60
        it[6] = nextHeader.toByte()
        it[8] = 0x20; it[9] = 0x01; it[23] = 7 // source 2001::7
        it[24] = 0x20; it[25] = 0x01; it[39] = 9 // destination 2001::9
        if (length > 40) it[40] = firstPayloadByte.toByte()
    }

    /**
     * Sums big-endian 16-bit words, padding an odd last byte with zero, and leaves the carries
     * unfolded.
     */
    private fun sum16(b: ByteArray, off: Int, len: Int): Long {
        var sum = 0L
        for (i in off until off + len step 2) {
            sum += ((b[i].toInt() and 0xFF) shl 8) or (if (i + 1 < off + len) b[i + 1].toInt() and 0xFF else 0)
        }
        return sum
    }

    @Test
    fun answersWithAValidDestinationUnreachable() {
        val packet = ipv6(1300, nextHeader = 17)
        val reply = Ipv6Local.destinationUnreachable(packet, packet.size)!!
        // The reply is capped at 1280 bytes, the IPv6 minimum MTU: the 40-byte header, the 8-byte
        // ICMPv6 header and 1232 quoted bytes of the 1300-byte packet.
        val icmpLen = 8 + 1232
        assertEquals(40 + icmpLen, reply.size)
        assertEquals(6, (reply[0].toInt() and 0xFF) ushr 4)
        assertEquals(icmpLen, ((reply[4].toInt() and 0xFF) shl 8) or (reply[5].toInt() and 0xFF))
        assertEquals(58, reply[6].toInt())
        assertEquals(64, reply[7].toInt())
        assertEquals(16, Ipv6Local.VPN_ULA.size)
        assertEquals(0xFD, Ipv6Local.VPN_ULA[0].toInt() and 0xFF)
        assertArrayEquals(Ipv6Local.VPN_ULA, reply.copyOfRange(8, 24))
        assertArrayEquals(packet.copyOfRange(8, 24), reply.copyOfRange(24, 40))
        // Type 1 with code 0 is a destination unreachable with no route.
        assertEquals(1, reply[40].toInt())
        assertEquals(0, reply[41].toInt())
        assertArrayEquals(packet.copyOf(1232), reply.copyOfRange(48, reply.size))

        // The checksum covers the pseudo-header (both addresses, the upper-layer length and next
        // header 58) plus the ICMPv6 message; after folding the carries, a valid checksum sums to
        // 0xFFFF.
        var sum = sum16(reply, 8, 32) + icmpLen + 58 + sum16(reply, 40, icmpLen)
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum ushr 16)
        assertEquals(0xFFFF, sum.toInt())
    }

    @Test
    fun answersNothingToIcmpv6ErrorsOrOtherInput() {
        // Types 1 to 4 are ICMPv6 error messages, and answering them with another error is ruled
        // out.
        for (type in 1..4) assertNull(Ipv6Local.destinationUnreachable(ipv6(48, 58, type), 48))
        val ipv4 = ByteArray(60).also { it[0] = 0x45 }
        assertNull(Ipv6Local.destinationUnreachable(ipv4, ipv4.size))
        // A length of 39 is below the 40-byte fixed header, even though the array itself is
        // longer.
        assertNull(Ipv6Local.destinationUnreachable(ipv6(48, 17), 39))
    }
}
