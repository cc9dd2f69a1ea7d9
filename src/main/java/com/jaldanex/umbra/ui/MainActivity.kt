/*
 * The activity is the single screen that drives a VPN tunnel: it parses pasted, linked or
 * file-picked credential text into a profile store, lists the saved profiles, and starts or stops
 * the tunnel service with CONNECT and DISCONNECT intents. Tunnel state reaches it through an
 * in-app status broadcast, registered between onStart and onStop. Every state update goes through
 * renderStatus, which records the state, redraws the status card and toggle button, and refreshes
 * the collapsible info block. Connecting needs an active bundle and the system VPN consent, which
 * comes back through an activity-result launcher before the foreground service starts. Profile
 * switching and deletion are checked against the last rendered tunnel state.
 */
package com.jaldanex.umbra.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.jaldanex.umbra.BuildConfig
import com.jaldanex.umbra.R
import com.jaldanex.umbra.data.Profile
import com.jaldanex.umbra.data.ProfileStore
import com.jaldanex.umbra.vpn.UmbraVpnService
import java.text.DateFormat
import java.util.Date

class MainActivity : AppCompatActivity() {

    /**
     * The store and every lateinit view are assigned in onCreate, so no handler may touch them
     * before then.
     */
    private lateinit var store: ProfileStore

    // Status card
    private lateinit var statusDot: View
    private lateinit var statusTitle: TextView
    private lateinit var statusSub: TextView
    private lateinit var toggleButton: Button
    private lateinit var errorText: TextView

    // Active profile meta
    private lateinit var activeMeta: TextView
    private lateinit var profilesList: LinearLayout
    private lateinit var profilesEmpty: TextView

    // Importer
    private lateinit var importBox: View
    private lateinit var credsInput: EditText

    // Current tunnel state, updated live via broadcasts.
    private var tunnelStatus: String = "disconnected"
    /**
     * Only renderStatus writes these two fields. A blank status becomes "disconnected", and a
     * connectedAtMs of 0 means no known connect time, so readers treat only values above 0 as
     * epoch milliseconds.
     */
    private var connectedAtMs: Long = 0L

    // Inline collapsible tech block.
    private lateinit var infoMeta: TextView
    private lateinit var versionText: TextView
    /**
     * While this flag is false, refreshInfo returns at once and the info block is left stale.
     */
    private var infoOpen = false

    // --- launchers ----------------------------------------------------------

    private val vpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // RESULT_OK means the user granted VPN consent, so the connect proceeds. Any other
                // result leaves the tunnel down and shows the hint.
                startVpn()
            } else {
                showError("Нужно разрешение VPN. Подтвердите системный диалог Android.")
            }
        }

    /**
     * The result is ignored, so a refusal changes nothing on this screen.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* optional */ }

    private val openDocument =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri == null) return@registerForActivityResult
            try {
                // openInputStream can return null. Turning that into an exception lets the single
                // catch report it the same way as read and parse failures.
                val text = contentResolver.openInputStream(uri)?.use { s ->
                    s.bufferedReader().readText()
                } ?: throw IllegalStateException("не удалось прочитать файл")
                // The whole file is read as text and passed to the same importer that handles
                // pasted input.
                importRaw(text)
            } catch (t: Throwable) {
                showError(FriendlyError.of(t))
            }
        }

    // --- lifecycle ----------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = ProfileStore(this)

        statusDot = findViewById(R.id.statusDot)
        statusTitle = findViewById(R.id.statusTitle)
        statusSub = findViewById(R.id.statusSub)
        toggleButton = findViewById(R.id.toggleButton)
        errorText = findViewById(R.id.errorText)
        activeMeta = findViewById(R.id.activeMeta)
        profilesList = findViewById(R.id.profilesList)
        profilesEmpty = findViewById(R.id.profilesEmpty)
        importBox = findViewById(R.id.importBox)
        credsInput = findViewById(R.id.credsInput)
        infoMeta = findViewById(R.id.infoMeta)
        versionText = findViewById(R.id.versionText)

        // The version text is set once here and never refreshed.
        versionText.text = getString(R.string.version_fmt, BuildConfig.VERSION_NAME)

        // Main action control (connect / disconnect).
        toggleButton.setOnClickListener { doToggle() }

        // Add button → show the import box.
        findViewById<Button>(R.id.addButton).setOnClickListener {
            importBox.visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.hideImportButton).setOnClickListener {
            importBox.visibility = View.GONE
        }
        findViewById<Button>(R.id.importButton).setOnClickListener {
            importRaw(credsInput.text.toString())
            // The box is hidden even when the import fails; in that case the message stays in
            // errorText.
            importBox.visibility = View.GONE
        }
        findViewById<Button>(R.id.fileButton).setOnClickListener {
            openDocument.launch(arrayOf("application/json", "text/plain", "application/*", "*/*"))
        }
        findViewById<Button>(R.id.cabinetButton).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cabinet_url))))
        }

        // Inline tech block toggle.
        findViewById<TextView>(R.id.infoToggle).setOnClickListener {
            infoOpen = !infoOpen
            infoMeta.visibility = if (infoOpen) View.VISIBLE else View.GONE
            // Refreshing after the toggle means a reopened block shows current values instead of
            // those from when it was last open.
            refreshInfo()
        }

        // The launch intent is handled here; links delivered later to a running instance arrive
        // through onNewIntent.
        handleIncoming(intent)
        refreshProfiles()
        // This first render assumes a disconnected tunnel; onStart replaces it right after with
        // the service's last known state.
        renderStatus("disconnected", "", 0L)

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onStart() {
        super.onStart()
        // The receiver is not exported, so only broadcasts from this app reach it. It is
        // unregistered in onStop, so updates sent while the screen is stopped are missed, and the
        // pull below makes up for them.
        ContextCompat.registerReceiver(
            this, statusReceiver,
            IntentFilter("com.jaldanex.umbra.STATUS"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Pull the last known state immediately.
        val (s, e) = UmbraVpnService.latestStatus.get()
        // latestStatus holds a (status, error) pair, which is destructured above.
        renderStatus(s, e, UmbraVpnService.connectedAtMs.get())
    }

    override fun onStop() {
        unregisterReceiver(statusReceiver)
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncoming(intent)
    }

    /** Pick up an umbra:// link delivered via deep link and offer it in the import box. */
    private fun handleIncoming(intent: Intent?) {
        val data = intent?.data?.toString()
        if (!data.isNullOrBlank() && data.startsWith("umbra://")) {
            credsInput.setText(data)
            // The user confirms with the import button before anything is stored.
            importBox.visibility = View.VISIBLE
        }
    }

    private fun importRaw(raw: String) {
        try {
            val b = com.jaldanex.umbra.protocol.Bundle.parseAuto(raw) // parse first; nothing is stored if this throws
            store.upsert(b)
            Toast.makeText(this, R.string.toast_saved, Toast.LENGTH_SHORT).show()
            // Clearing the error on success removes a message left by an earlier failed import.
            showError("")
            refreshProfiles()
        } catch (t: Throwable) {
            showError(FriendlyError.of(t))
        }
    }

    private fun doToggle() {
        showError("")
        // "connecting" counts as up, so tapping during a connect attempt sends DISCONNECT and
        // cancels it.
        val isUp = tunnelStatus == "connected" || tunnelStatus == "connecting"
        if (isUp) {
            startService(
                Intent(this, UmbraVpnService::class.java).setAction("com.jaldanex.umbra.DISCONNECT")
            )
            return
        }
        // Connecting without an active bundle opens the import box instead.
        if (store.activeBundle() == null) {
            showError(FriendlyError.of("нет кредов"))
            importBox.visibility = View.VISIBLE
            return
        }
        // prepare returns null when consent is already held. Otherwise it returns the system
        // dialog intent, whose result arrives in vpnPermission.
        val consent = VpnService.prepare(this)
        if (consent != null) vpnPermission.launch(consent) else startVpn()
    }

    private fun startVpn() {
        val i = Intent(this, UmbraVpnService::class.java).setAction("com.jaldanex.umbra.CONNECT")
        // startForegroundService requires the started service to call startForeground soon after;
        // the tunnel state then comes back by broadcast.
        ContextCompat.startForegroundService(this, i)
    }

    // --- profiles -----------------------------------------------------------

    private fun refreshProfiles() {
        val profiles = store.list()
        val activeId = store.activeId()
        // All rows are rebuilt from scratch on each refresh, so stale click listeners never
        // survive.
        profilesList.removeAllViews()
        profilesEmpty.visibility = if (profiles.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(this)
        for (p in profiles) {
            val row = inflater.inflate(R.layout.item_profile, profilesList, false)
            // With no stored active id, the first profile is shown as active. For example, a blank
            // activeId with profiles [A, B] marks only A.
            val isActive = p.id == activeId || (activeId.isBlank() && p.id == profiles.first().id)
            val label = row.findViewById<TextView>(R.id.profileLabel)
            label.text = if (isActive) "${p.label} · ${getString(R.string.active_badge)}" else p.label
            row.findViewById<TextView>(R.id.profileServer).text = p.bundle.server
            row.setBackgroundResource(
                if (isActive) R.drawable.bg_profile_active else R.drawable.bg_profile
            )
            row.setOnClickListener { selectProfile(p) }
            row.findViewById<TextView>(R.id.profileDelete).setOnClickListener { deleteProfile(p) }
            profilesList.addView(row)
        }
        val active = store.active()
        // A blank address on the active bundle is shown as a dash.
        activeMeta.text = if (active == null) {
            getString(R.string.no_profiles)
        } else {
            buildString {
                append(getString(R.string.meta_name)).append(": ").append(active.label).append('\n')
                append(getString(R.string.meta_server)).append(": ").append(active.bundle.server).append('\n')
                append(getString(R.string.meta_ip)).append(": ")
                    .append(active.bundle.address.ifBlank { "—" })
            }
        }
        refreshInfo()
        // An empty list disables the connect button, unless the tunnel is up.
        updateConnectEnabled(profiles.isNotEmpty())
    }

    /** Tapping a saved profile makes it the active one. */
    private fun selectProfile(p: Profile) {
        // The check uses the last rendered status, so a broadcast not yet received can let a
        // switch through.
        if (isTunnelUp()) {
            // Switching profiles is refused while the tunnel is up.
            showError(getString(R.string.err_switch_while_connected))
            return
        }
        // The list is redrawn even after a failure, so the rows reflect what the store actually
        // holds.
        try { store.setActive(p.id) } catch (t: Throwable) { showError(FriendlyError.of(t)) }
        refreshProfiles()
    }

    private fun deleteProfile(p: Profile) {
        // Inactive profiles can still be deleted while the tunnel is up.
        if (isTunnelUp() && store.active()?.id == p.id) {
            // The active profile can't be deleted while the tunnel is up.
            showError(getString(R.string.err_delete_active_connected))
            return
        }
        try { store.delete(p.id) } catch (t: Throwable) { showError(FriendlyError.of(t)) }
        refreshProfiles()
    }

    // --- live status --------------------------------------------------------

    private fun isTunnelUp(): Boolean =
        tunnelStatus == "connected" || tunnelStatus == "connecting"

    private fun updateConnectEnabled(hasProfiles: Boolean) {
        // Always enabled so a disconnect is reachable; connect needs a profile.
        val up = isTunnelUp()
        // For example, an up tunnel with zero profiles stays enabled so it can be disconnected,
        // while a down tunnel with zero profiles is disabled.
        toggleButton.isEnabled = up || hasProfiles
        // Primary (accent) when idle, ghost (neutral) when up.
        if (!up) {
            toggleButton.setBackgroundResource(R.drawable.bg_button_primary)
            toggleButton.setTextColor(
                ContextCompat.getColor(this, R.color.on_accent)
            )
        } else {
            toggleButton.setBackgroundResource(R.drawable.bg_button_ghost)
            toggleButton.setTextColor(
                ContextCompat.getColor(this, R.color.ink)
            )
        }
    }

    private fun renderStatus(status: String, error: String, sinceMs: Long) {
        // For example, "connected" with sinceMs 0 keeps the earlier timestamp, a later
        // "disconnected" resets it to 0, and a blank status also counts as disconnected.
        tunnelStatus = status.ifBlank { "disconnected" }
        if (sinceMs > 0) connectedAtMs = sinceMs
        if (tunnelStatus == "disconnected") connectedAtMs = 0L

        val active = store.active()
        val hasProfiles = store.list().isNotEmpty()

        when (tunnelStatus) {
            "connected" -> {
                statusDot.setBackgroundResource(R.drawable.bg_dot_ok)
                statusTitle.text = getString(R.string.status_connected)
                // The profile label is preferred; the server is used when the label is null, and
                // an empty string when there is no active profile.
                statusSub.text = active?.label?.let { "Профиль «$it»" }
                    ?: active?.bundle?.server ?: ""
                toggleButton.text = getString(R.string.disconnect)
            }
            "connecting" -> {
                statusDot.setBackgroundResource(R.drawable.bg_dot_ok)
                statusTitle.text = getString(R.string.status_connecting)
                statusSub.text = getString(R.string.status_sub_connecting)
                toggleButton.text = getString(R.string.disconnect)
            }
            "error" -> {
                statusDot.setBackgroundResource(R.drawable.bg_dot_bad)
                statusTitle.text = getString(R.string.status_error)
                // The error card falls back to the ready text when no profile is active.
                statusSub.text = active?.bundle?.server ?: getString(R.string.status_sub_ready)
                toggleButton.text = getString(R.string.connect)
            }
            else -> {
                statusDot.setBackgroundResource(R.drawable.bg_dot)
                statusTitle.text = getString(R.string.status_disconnected)
                statusSub.text = if (hasProfiles) getString(R.string.status_sub_ready)
                else getString(R.string.status_sub_empty)
                toggleButton.text = getString(R.string.connect)
            }
        }
        updateConnectEnabled(hasProfiles)

        // Errors are shown only while the status is not disconnected, and a "connected" status
        // clears them. A disconnected update keeps any earlier message, such as the consent hint,
        // in place.
        val friendly = FriendlyError.of(error)
        when {
            friendly.isNotBlank() && tunnelStatus != "disconnected" -> showError(friendly)
            tunnelStatus == "connected" -> showError("")
            // otherwise keep any previous error visible (don't clobber it)
            else -> {}
        }
        refreshInfo()
    }

    /** Live tech block fed from the active profile + tunnel status (only while open). */
    private fun refreshInfo() {
        // The early return skips the store reads while the block is collapsed.
        if (!infoOpen) return
        val active = store.active()
        // DNS entries are joined with commas, and a null or empty list shows a dash.
        val dns = active?.bundle?.dns?.joinToString(", ").orEmpty().ifBlank { "—" }
        val since = if (connectedAtMs > 0) {
            // The connect time is formatted in the device locale as a short date with a
            // medium-length time.
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
                .format(Date(connectedAtMs))
        } else "—"
        infoMeta.text = buildString {
            append(getString(R.string.meta_status)).append(": ").append(tunnelStatus).append('\n')
            append(getString(R.string.meta_server)).append(": ")
                .append(active?.bundle?.server ?: "—").append('\n')
            append(getString(R.string.meta_ip)).append(": ")
                .append(active?.bundle?.address ?: "—").append('\n')
            append(getString(R.string.meta_dns)).append(": ").append(dns).append('\n')
            append(getString(R.string.meta_since)).append(": ").append(since)
        }
    }

    private fun showError(msg: String) {
        // A blank message hides the error line entirely rather than leaving an empty gap.
        if (msg.isBlank()) {
            errorText.visibility = View.GONE
            errorText.text = ""
        } else {
            errorText.visibility = View.VISIBLE
            errorText.text = msg
        }
    }

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Missing extras default to blank and 0, which renderStatus treats as a disconnect and
            // so clears the stored connect time.
            val st = intent?.getStringExtra("status") ?: ""
            val err = intent?.getStringExtra("error") ?: ""
            val since = intent?.getLongExtra("connected_at", 0L) ?: 0L
            renderStatus(st, err, since)
        }
    }
}
