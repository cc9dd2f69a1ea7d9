/*
 * Runs UmbraVpnService end to end under Robolectric against UmbraServerStub on localhost, with
 * ShadowVpnServiceBuilder's peer socket channel standing in for the TUN. Each test imports a
 * profile through MainActivity, then starts the service as the toggle and the VPN consent dialog
 * would. The session runs on background threads, so the tests poll the screen while idling the
 * main looper. Uncaught exceptions from any thread are collected, and the list must be empty after
 * each test. The tests cover connect, an ICMP echo through the tunnel, the keepalive, disconnect
 * from the toggle or the notification, a replacing connect, a disconnect during connecting, a
 * server-side close, creds passed as an extra, and friendly error messages.
 */
package com.jaldanex.umbra.vpn

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.jaldanex.umbra.R
import com.jaldanex.umbra.data.ProfileStore
import com.jaldanex.umbra.protocol.Bundle
import com.jaldanex.umbra.protocol.KeyPair
import com.jaldanex.umbra.stubs.ShadowVpnServiceBuilder
import com.jaldanex.umbra.stubs.UmbraServerStub
import com.jaldanex.umbra.ui.MainActivity
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val client = KeyPair.generate()
    private lateinit var server: UmbraServerStub
    private lateinit var activity: MainActivity
    /**
     * Tunnel threads may add to this list while the test thread reads it, which a copy-on-write
     * list allows.
     */
    private val crashes = CopyOnWriteArrayList<Throwable>()
    /**
     * The previous handler is saved so that stop() can restore it.
     */
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun start() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        UmbraVpnService.latestStatus.set(UmbraVpnService.STATUS_DISCONNECTED to "")
        // The stub hands out this address and DNS server, and connectsCarriesTrafficAndDisconnects
        // expects both to reach the VPN builder.
        server = UmbraServerStub("10.66.0.7/24", listOf("10.66.0.1"))
        // Only keys in allowed pass the stub's handshake, and the rejected-key case relies on a
        // generated key that is not listed.
        server.allowed += KeyPair.encode(client.public)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        server.close()
        ShadowVpnServiceBuilder.peer?.close()
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        // No tunnel coroutine may die uncaught: on Android that ends the app.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    /**
     * Defaults to the stub's port, to trust-all TLS and to the allowed client key; with insecure
     * set to false, the stub connection ends in a TLS error, as one failure case checks.
     */
    private fun bundle(port: Int = server.port, insecure: Boolean = true, key: KeyPair = client) = Bundle(
        server = "127.0.0.1:$port",
        serverPublicKey = KeyPair.encode(server.staticKey.public),
        clientPrivateKey = KeyPair.encode(key.private),
        address = "10.9.9.9/32",
        dns = listOf("9.9.9.9"),
        name = "stub",
        tlsInsecure = insecure,
    )

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * performClick works even while the import box is hidden, so addButton is not pressed here.
     */
    private fun import(b: Bundle) {
        activity.findViewById<EditText>(R.id.credsInput).setText(b.toUri())
        activity.findViewById<Button>(R.id.importButton).performClick()
    }

    /** Presses the toggle, answers the VPN consent, and starts the service as Android would. */
    private fun toggle(consent: Int = Activity.RESULT_OK): ServiceController<UmbraVpnService>? {
        activity.findViewById<Button>(R.id.toggleButton).performClick()
        // The consent activity starts only when the system asks for consent; when consent is
        // refused, no service start follows and null is returned.
        shadowOf(activity).nextStartedActivityForResult?.let {
            shadowOf(activity).receiveResult(it.intent, consent, null)
        }
        val intent = shadowOf(activity.application).nextStartedService ?: return null
        // create() and startCommand run the service on the test thread; the first command uses
        // startId 1, and later commands sent to the same controller use 2.
        return Robolectric.buildService(UmbraVpnService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Polls for up to 15 s, idling the main looper so that status broadcasts from the service's
     * threads reach the activity.
     */
    private fun awaitScreen(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun await(status: Int) {
        awaitScreen { text(R.id.statusTitle) == activity.getString(status) }
        // Asserting after the poll gives a readable failure once the deadline has passed.
        assertEquals(activity.getString(status), text(R.id.statusTitle))
    }

    private val echoRequest = ByteArray(32).also {
        it[0] = 0x45; it[3] = 32; it[8] = 64; it[9] = 1
        byteArrayOf(10, 66, 0, 7, 10, 66, 0, 1).copyInto(it, 12)
        it[20] = 8; it[31] = 0x2A
    }

    /** Sends an ICMP echo request from 10.66.0.7 to 10.66.0.1 into the TUN; the reply read back, if any. */
    private fun echo(peer: SocketChannel, wait: Boolean = true): ByteBuffer {
        peer.write(ByteBuffer.wrap(echoRequest))
        val reply = ByteBuffer.allocate(32)
        // Without wait, the channel turns non-blocking after 500 ms, so a dead tunnel gives
        // position 0 instead of hanging; the channel then stays non-blocking.
        if (wait) while (reply.hasRemaining()) peer.read(reply)
        else { Thread.sleep(500); peer.configureBlocking(false); peer.read(reply) }
        return reply
    }

    private fun notifications() =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun connectsCarriesTrafficAndDisconnects() {
        import(bundle())
        val service = toggle()!!
        await(R.string.status_connected)
        assertTrue(text(R.id.statusSub).contains("stub"))
        // The builder keeps a list of the values set on it, and only the most recent one must come
        // from the stub.
        assertEquals(listOf("10.66.0.7/24"), ShadowVpnServiceBuilder.addresses.takeLast(1))
        assertEquals(listOf("10.66.0.1"), ShadowVpnServiceBuilder.dnsServers.takeLast(1))
        assertEquals(activity.getString(R.string.notification_disconnect),
            notifications().single().actions.single().title)

        // An ICMP echo request from 10.66.0.7 to 10.66.0.1 comes back as the server's echo reply.
        val peer = ShadowVpnServiceBuilder.peer!!
        val reply = echo(peer)
        // Offset 20 is the ICMP type, where 0 means echo reply; the addresses come back swapped
        // and the 0x2A marker is kept.
        assertEquals(0, reply[20].toInt())
        assertEquals(listOf<Byte>(10, 66, 0, 1, 10, 66, 0, 7), reply.array().copyOfRange(12, 20).toList())
        assertEquals(0x2A, reply[31].toInt())
        // A keepalive CTRL record goes out every 15 s.
        val until = System.currentTimeMillis() + 20_000
        // Waits up to 20 s, after which exactly one keepalive must have arrived.
        while (server.keepalives.get() == 0 && System.currentTimeMillis() < until) Thread.sleep(100)
        assertEquals(1, server.keepalives.get())

        // The toggle, while up, sends DISCONNECT to the running service.
        activity.findViewById<Button>(R.id.toggleButton).performClick()
        // The click only queues a service intent; handing it to the same controller with startId 2
        // makes the running service handle it.
        service.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
        await(R.string.status_disconnected)
        assertTrue(notifications().isEmpty())
        // A packet that reaches the TUN reader after the tunnel closed is dropped.
        assertEquals(0, echo(peer, wait = false).position())
    }

    @Test
    fun aSecondConnectReplacesTheRunningSession() {
        import(bundle())
        val service = toggle()!!
        await(R.string.status_connected)
        val old = ShadowVpnServiceBuilder.peer!!
        // A second CONNECT goes to the running service without a disconnect first.
        val connect = Intent(activity, UmbraVpnService::class.java).setAction(UmbraVpnService.ACTION_CONNECT)
        service.withIntent(connect).startCommand(0, 2)
        // The peer changes once the new session has built its own TUN.
        awaitScreen { ShadowVpnServiceBuilder.peer !== old }
        await(R.string.status_connected)
        // The old session is closed: its TUN carries nothing.
        assertEquals(0, echo(old, wait = false).position())
        // The new one stays up and carries traffic, and the service was never told to stop.
        assertEquals(0x2A, echo(ShadowVpnServiceBuilder.peer!!)[31].toInt())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.status_connected), text(R.id.statusTitle))
        // Replacing a session must not stop the service.
        assertTrue(!shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun disconnectWhileConnectingStaysDisconnected() {
        // A listening socket that never replies: the TCP connect succeeds but TLS stalls, which
        // holds the service in connecting.
        ServerSocket(0).use { silent ->
            import(bundle(port = silent.localPort))
            val service = toggle()!!
            // accept() returns once the service's TCP connect arrives, so the connecting status is
            // awaited after it.
            val accepted = silent.accept()
            await(R.string.status_connecting)
            activity.findViewById<Button>(R.id.toggleButton).performClick()
            service.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
            await(R.string.status_disconnected)
            // The handshake that was under way now fails; the user has disconnected already.
            accepted.close()
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(activity.getString(R.string.status_disconnected), text(R.id.statusTitle))
            assertEquals("", text(R.id.errorText))
        }
    }

    @Test
    fun notificationActionAndServerCloseEndSessionsAsDisconnected() {
        import(bundle())
        val service = toggle()!!
        await(R.string.status_connected)
        // The notification's single action is a PendingIntent, and its saved intent is the one
        // delivered to the service here.
        val action = notifications().single().actions.single().actionIntent
        service.withIntent(shadowOf(action).savedIntent).startCommand(0, 2)
        await(R.string.status_disconnected)

        // The profile is still stored, so a second toggle builds a new service controller and
        // connects again.
        toggle()
        await(R.string.status_connected)
        // When the stub ends its sessions, the client must report disconnected rather than an
        // error.
        server.closeSessions()
        await(R.string.status_disconnected)
    }

    @Test
    fun connectWithCredsExtraStoresAndUsesThem() {
        val b = bundle()
        val intent = Intent(activity, UmbraVpnService::class.java)
            .setAction(UmbraVpnService.ACTION_CONNECT).putExtra(UmbraVpnService.EXTRA_CREDS, b.toUri())
        Robolectric.buildService(UmbraVpnService::class.java, intent).create().startCommand(0, 1)
        await(R.string.status_connected)
        assertEquals(b, ProfileStore(activity).activeBundle())

        // A link with only a server cannot be parsed: the service reports an error, stops itself
        // and leaves a single stored profile.
        intent.putExtra(UmbraVpnService.EXTRA_CREDS, "umbra://connect?server=x")
        val bad = Robolectric.buildService(UmbraVpnService::class.java, intent).create().startCommand(0, 1)
        await(R.string.status_error)
        assertTrue(shadowOf(bad.get()).isStoppedBySelf)
        assertEquals(1, ProfileStore(activity).list().size)
    }

    @Test
    fun failuresReachTheScreenAsFriendlyErrors() {
        fun error() = text(R.id.errorText)
        // CONNECT with neither creds nor a stored profile.
        val connect = Intent(activity, UmbraVpnService::class.java).setAction(UmbraVpnService.ACTION_CONNECT)
        // With no stored profile and no extra, CONNECT ends in the no-profile message.
        Robolectric.buildService(UmbraVpnService::class.java, connect).create().startCommand(0, 1)
        await(R.string.status_error)
        assertTrue(error().startsWith("Сначала добавьте профиль"))

        import(bundle())
        // Refusing consent makes toggle return null, because no service start follows.
        assertEquals(null, toggle(consent = Activity.RESULT_CANCELED))
        assertTrue(error().startsWith("Нужно разрешение VPN"))

        val unknown = KeyPair.generate()
        // The port comes from a socket that is closed at once, so nothing listens there when the
        // client connects.
        val closedPort = ServerSocket(0).use { it.localPort }
        val cases = listOf(
            bundle(key = unknown) to "Сервер отклонил ключ",
            bundle(insecure = false) to "Ошибка TLS",
            bundle(port = closedPort) to "Сервер недоступен",
        )
        for ((b, message) in cases) {
            // latestStatus is static and shared, so it is reset for each case to start from
            // disconnected, as after launch.
            UmbraVpnService.latestStatus.set(UmbraVpnService.STATUS_DISCONNECTED to "")
            import(b)
            toggle()
            // Each case must end on its own message: an unknown client key, a failed TLS
            // verification, or a refused TCP connect.
            awaitScreen { error().startsWith(message) }
            assertTrue(error(), error().startsWith(message))
        }
    }
}
