package com.jaldanex.umbra.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import androidx.core.app.NotificationCompat
import com.jaldanex.umbra.R
import com.jaldanex.umbra.data.ProfileStore
import com.jaldanex.umbra.protocol.Bundle
import com.jaldanex.umbra.protocol.Protocol
import com.jaldanex.umbra.protocol.UmbraSession
import com.jaldanex.umbra.ui.FriendlyError
import com.jaldanex.umbra.ui.MainActivity
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * VPN-сервис Umbra. Поднимает TUN (VpnService.Builder), ведёт хендшейк
 * [UmbraSession] и гоняет IP-пакеты между TUN-дескриптором и туннелем до
 * завершения сессии.
 */
class UmbraVpnService : VpnService() {

    companion object {
        const val ACTION_CONNECT = "com.jaldanex.umbra.CONNECT"
        const val ACTION_DISCONNECT = "com.jaldanex.umbra.DISCONNECT"
        const val ACTION_STATUS = "com.jaldanex.umbra.STATUS"

        const val EXTRA_CREDS = "creds"
        const val EXTRA_STATUS = "status"
        const val EXTRA_ERROR = "error"
        const val EXTRA_CONNECTED_AT = "connected_at"

        const val STATUS_DISCONNECTED = "disconnected"
        const val STATUS_CONNECTING = "connecting"
        const val STATUS_CONNECTED = "connected"
        const val STATUS_ERROR = "error"

        private const val NOTIFICATION_ID = 42

        /** Последний известный статус (статус, ошибка). */
        val latestStatus = AtomicReference(STATUS_DISCONNECTED to "")

        /** Время подключения (ms since epoch); 0, если не подключены. */
        val connectedAtMs = AtomicLong(0L)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var sessionJob: Job? = null
    private var tun: ParcelFileDescriptor? = null
    private var session: UmbraSession? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                val store = ProfileStore(this)
                val raw = intent.getStringExtra(EXTRA_CREDS)
                val bundle = if (!raw.isNullOrBlank()) {
                    // On a parse failure the service stops before startForeground. A parsed bundle
                    // is saved before connecting.
                    runCatching { Bundle.parseAuto(raw) }.getOrElse { e ->
                        broadcast(STATUS_ERROR, FriendlyError.of(e))
                        stopSelf()
                        return START_NOT_STICKY
                    }.also { store.upsert(it) }
                } else {
                    // With a blank or missing extra, the stored active bundle is used.
                    store.activeBundle() ?: run {
                        broadcast(STATUS_ERROR, FriendlyError.of("нет кредов"))
                        stopSelf()
                        return START_NOT_STICKY
                    }
                }
                // Foreground starts before the handshake so the service is not killed while
                // connecting.
                startForeground(NOTIFICATION_ID, buildNotification())
                connect(bundle)
            }
            ACTION_DISCONNECT -> disconnect("")
        }
        // START_STICKY covers every branch. A restart with a null intent matches no action and
        // does nothing.
        return START_STICKY
    }

    private fun connect(bundle: Bundle) {
        // Последовательный коннект: отменяем предыдущую сессию и закрываем её туннель и TUN.
        sessionJob?.cancel()
        cleanup()
        sessionJob = scope.launch {
            try {
                broadcast(STATUS_CONNECTING, "")
                val s = UmbraSession(bundle, this@UmbraVpnService)
                s.connect()
                // A disconnect or a newer connect during the handshake found no session to close.
                if (!isActive) { s.close(); return@launch }
                session = s

                // Адрес/DNS: сервер мог переопределить назначение IP.
                val hello = s.hello!!
                val cidr = hello.assignedIp.takeIf { it.isNotBlank() } ?: bundle.address
                val addr = cidr.substringBefore('/')
                val prefix = cidr.substringAfter('/', "32").toIntOrNull() ?: 32
                // An empty DNS list from the server falls back to the bundle's.
                val dns = hello.dns.ifEmpty { bundle.dns }

                val builder = Builder()
                    .setSession("Umbra by Northwind")
                    .setMtu(1280)
                    .addAddress(addr, prefix)
                    .addRoute("0.0.0.0", 0)                 // весь IPv4-трафик
                for (d in dns) {
                    // A malformed DNS address throws and is skipped.
                    runCatching { builder.addDnsServer(d) }   // если адрес кривой — не упасть
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.allowFamily(OsConstants.AF_INET) // разрешаем IPv4
                }
                // establish() returns null when VPN permission is missing. error() throws, and the
                // catch stops the service.
                val descriptor = builder.establish()
                    ?: error("VPN permission not granted / establish() returned null")
                tun = descriptor

                // Set before the broadcast so the connected status carries the timestamp.
                connectedAtMs.set(System.currentTimeMillis())
                broadcast(STATUS_CONNECTED, "")
                // The same ID replaces the existing notification.
                startForeground(NOTIFICATION_ID, buildNotification()) // обновляем уведомление

                pump(descriptor, s)
            } catch (t: Throwable) {
                // A disconnect or a newer connect cancelled this job and has cleaned up already.
                if (!isActive) return@launch
                // Reset first so the error broadcast reports 0.
                connectedAtMs.set(0L)
                broadcast(STATUS_ERROR, FriendlyError.of(t))
                cleanup()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /** Гоняет пакеты между TUN и туннелем до закрытия сессии; параллельно шлёт keepalive. */
    private fun CoroutineScope.pump(descriptor: ParcelFileDescriptor, s: UmbraSession) {
        val fis = FileInputStream(descriptor.fileDescriptor)
        val fos = FileOutputStream(descriptor.fileDescriptor)

        // TUN → туннель
        val tunToNet = scope.launch {
            // 2048 bytes is more than the 1280 MTU, so one read holds a whole packet. copyOf(n)
            // gives each record its own array because buf is reused.
            val buf = ByteArray(2048)
            // A closed TUN or tunnel ends the loop; the read side below reports a broken tunnel.
            runCatching {
                while (isActive) {
                    val n = fis.read(buf)   // блокирующий read; n <= 0 — конец потока
                    if (n <= 0) break
                    s.writeRecord(Protocol.TYPE_DATA, buf.copyOf(n))
                }
            }
        }
        // Keepalive раз в 15 с.
        val keepalive = scope.launch {
            while (isActive) {
                delay(15_000)
                // Keepalive failures are ignored. A broken tunnel shows up in readRecord instead.
                runCatching { s.writeRecord(Protocol.TYPE_CTRL, byteArrayOf(Protocol.CTRL_KEEPALIVE.toByte())) }
            }
        }
        // Туннель → TUN (главный цикл; завершение = разрыв туннеля).
        try {
            // Ends only on a CLOSE record or when readRecord throws. DATA carries IP packets in both
            // directions.
            while (true) {
                val (type, payload) = s.readRecord()
                when (type) {
                    Protocol.TYPE_DATA -> fos.write(payload)
                    Protocol.TYPE_CLOSE -> break
                    // прочие типы записей игнорируем
                }
            }
        } finally {
            tunToNet.cancel()
            keepalive.cancel()
        }
        // Only a CLOSE record gets here: a failed readRecord goes on to the catch in connect, which
        // reports the error and cleans up. A cancelled session was cleaned up by its canceller.
        if (isActive) disconnect("сессия закрыта") // финальная зачистка + статус disconnected
    }

    private fun disconnect(reason: String) {
        sessionJob?.cancel()
        sessionJob = null
        cleanup()
        connectedAtMs.set(0L)
        broadcast(STATUS_DISCONNECTED, reason)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun cleanup() {
        // Each close is wrapped so a failing session close still lets the TUN close.
        runCatching { session?.close() }; session = null
        runCatching { tun?.close() }; tun = null
    }

    override fun onDestroy() {
        cleanup()
        // Cancels every coroutine launched in scope, including pump's children.
        scope.cancel()
        super.onDestroy()
    }

    // --- broadcast/notification -------------------------------------------

    private fun broadcast(status: String, error: String) {
        // Stored before sending so a receiver registered later can still read the last status.
        latestStatus.set(status to error)
        sendBroadcast(
            Intent(ACTION_STATUS).setPackage(packageName)
                .putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_ERROR, error)
                .putExtra(EXTRA_CONNECTED_AT, connectedAtMs.get())
        )
    }

    private fun buildNotification(): Notification {
        val channelId = "umbra_vpn"
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(channelId, getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val discIntent = PendingIntent.getService(
            this, 1,
            Intent(this, UmbraVpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(R.drawable.ic_stat_umbra)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(0, getString(R.string.notification_disconnect), discIntent)
            .build()
    }
}
