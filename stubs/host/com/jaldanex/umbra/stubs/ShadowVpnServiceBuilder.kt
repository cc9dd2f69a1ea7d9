/*
 * Stand-in for the TUN device, which Robolectric lacks: a shadow of VpnService.Builder, enabled for
 * every Robolectric run of the app (robolectric.properties). Its String overloads keep what they
 * are given (the JDK lacks the InetAddress call that Android's use); establish() hands the service
 * one end of a Unix-domain socket pair, which blocks as a TUN does, and keeps the other end in
 * [peer] for the run to read and write.
 */
package com.jaldanex.umbra.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val path = Files.createTempDirectory("tun").resolve("tun.sock")
        val address = UnixDomainSocketAddress.of(path)
        val listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address)
        val device = SocketChannel.open(address)
        peer = listener.accept()
        listener.close()
        Files.delete(path)
        devices += device // kept so that nothing collects the channel that owns the descriptor
        val fd = device.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(device)
        return ParcelFileDescriptor(fd as FileDescriptor)
    }

    companion object {
        val addresses = CopyOnWriteArrayList<String>()
        val routes = CopyOnWriteArrayList<String>()
        val dnsServers = CopyOnWriteArrayList<String>()
        private val devices = CopyOnWriteArrayList<SocketChannel>()

        /** The far side of the last TUN handed out. */
        @Volatile
        var peer: SocketChannel? = null
    }
}
