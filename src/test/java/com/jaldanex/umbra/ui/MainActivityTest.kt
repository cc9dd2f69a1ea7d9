/*
 * Drives MainActivity under Robolectric through its import box, file picker, deep links, profile
 * rows, info toggle and cabinet button. Each test checks both the screen and what ProfileStore
 * persisted. Before setup, the service's static latestStatus is reset to disconnected, because it
 * outlives a single test and feeds the status shown at launch. Tunnel states are simulated by
 * broadcasting ACTION_STATUS and idling the main looper. An imported profile becomes the active
 * one, and switching or deleting the active profile is refused while the status is connecting or
 * connected.
 */
package com.jaldanex.umbra.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.jaldanex.umbra.R
import com.jaldanex.umbra.data.ProfileStore
import com.jaldanex.umbra.protocol.Bundle
import com.jaldanex.umbra.vpn.UmbraVpnService
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * home carries a DNS list, which the info block test looks for, while work has a non-default
     * port and no DNS.
     */
    private val home = Bundle("home.example:443", "c2tleQ", "Y2tleQ", "10.8.0.2/32", listOf("1.1.1.1"), "Дом")
    private val work = Bundle("work.example:8443", "c2tleTI", "Y2tleTI", "10.9.0.3/32", name = "Работа")
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // A status left over from an earlier test would otherwise show on launch and change what
        // the toggle does.
        UmbraVpnService.latestStatus.set(UmbraVpnService.STATUS_DISCONNECTED to "")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun rows() = activity.findViewById<LinearLayout>(R.id.profilesList)
    private fun row(i: Int) = rows().getChildAt(i)
    private fun store() = ProfileStore(activity)

    /**
     * Opens the import box with addButton before typing, because the box starts hidden.
     */
    private fun import(raw: String) {
        click(R.id.addButton)
        activity.findViewById<EditText>(R.id.credsInput).setText(raw)
        click(R.id.importButton)
    }

    private fun status(status: String) {
        // setPackage keeps the broadcast within the app, and idle() runs the main looper so the
        // activity has handled the status before the caller asserts.
        activity.sendBroadcast(Intent(UmbraVpnService.ACTION_STATUS).setPackage(activity.packageName)
            .putExtra(UmbraVpnService.EXTRA_STATUS, status)
            .putExtra(UmbraVpnService.EXTRA_CONNECTED_AT, System.currentTimeMillis()))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensDisconnectedWithEmptyList() {
        assertEquals(activity.getString(R.string.status_disconnected), text(R.id.statusTitle))
        assertEquals(activity.getString(R.string.status_sub_empty), text(R.id.statusSub))
        assertTrue(visible(R.id.profilesEmpty))
        assertEquals(0, rows().childCount)
        assertTrue(text(R.id.versionText).contains("0.2.5"))
        assertFalse(activity.findViewById<Button>(R.id.toggleButton).isEnabled)
    }

    @Test
    fun importsEachFormatAsTheActiveProfile() {
        assertFalse(visible(R.id.importBox))
        click(R.id.addButton)
        assertTrue(visible(R.id.importBox))
        import(home.toUri())
        assertEquals(activity.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(home, store().activeBundle())
        assertTrue(text(R.id.activeMeta).contains("Дом") && text(R.id.activeMeta).contains("10.8.0.2/32"))
        assertTrue(text(R.id.activeMeta).contains("home.example:443"))
        // The row label is the profile name and the active badge, joined by " · ".
        assertEquals("Дом · ${activity.getString(R.string.active_badge)}",
            row(0).findViewById<TextView>(R.id.profileLabel).text.toString())
        assertFalse(visible(R.id.profilesEmpty))

        import(Base64.getEncoder().encodeToString(work.toJson().toByteArray()))
        // The Base64 of the JSON is accepted as well, and the newly imported work profile replaces
        // home as active.
        assertEquals(work, store().activeBundle())
        import(home.copy(name = "Дом 2").toJson())
        // Three imports leave two profiles, because the renamed copy of home replaces the earlier
        // home entry rather than adding a new one, and it carries its new label.
        assertEquals(2, store().list().size)
        assertEquals("Дом 2", store().active()!!.label)
        import("server = \"toml.example:443\"\nserver_public_key = \"c2s\"\nprivate_key = \"cGs\"\n" +
            "address = \"10.7.0.2/32\"\ndns = [\"9.9.9.9\", \"8.8.8.8\"]\ntls_insecure = true")
        // In the TOML form, dns is read as an ordered array and tls_insecure as a boolean, and
        // this new server becomes the third row.
        assertEquals(listOf("9.9.9.9", "8.8.8.8"), store().activeBundle()!!.dns)
        assertTrue(store().activeBundle()!!.tlsInsecure)
        assertEquals(3, rows().childCount)
    }

    @Test
    fun emptyOrBrokenTextShowsFriendlyErrorAndStoresNothing() {
        import("  ")
        // Whitespace-only input counts as empty, so it gets the no-profile message rather than the
        // parse error.
        assertTrue(visible(R.id.errorText))
        assertTrue(text(R.id.errorText).startsWith("Сначала добавьте профиль"))
        import("umbra://connect?server=only.example")
        // A link with only a server is rejected as malformed, and so is free text; none of the
        // three attempts stores anything.
        assertTrue(text(R.id.errorText).startsWith("Некорректный конфиг"))
        import("not a profile")
        assertTrue(text(R.id.errorText).startsWith("Некорректный конфиг"))
        assertTrue(store().list().isEmpty())
    }

    @Test
    fun fileButtonImportsThePickedDocument() {
        val uri = Uri.parse("content://docs/home.txt")
        // registerInputStream makes the content URI readable through the activity's
        // ContentResolver, as a picked document would be.
        shadowOf(activity.contentResolver).registerInputStream(uri, home.toJson().byteInputStream())
        click(R.id.fileButton)
        // The file button must start ACTION_OPEN_DOCUMENT for a result, and handing back a result
        // that holds the URI runs the import.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(home, store().activeBundle())

        click(R.id.fileButton)
        val again = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://docs/missing.txt")))
        // An unregistered URI cannot be opened, so the error shows and the earlier profile stays
        // the only one.
        assertTrue(visible(R.id.errorText))
        assertEquals(1, store().list().size)
    }

    @Test
    fun deepLinkFillsTheImportBoxWithoutStoring() {
        // A VIEW intent with a profile link fills the box at launch, but the profile is stored
        // only when the import button is tapped.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(home.toUri()))
        activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        assertTrue(visible(R.id.importBox))
        assertEquals(home.toUri(), text(R.id.credsInput))
        assertTrue(store().list().isEmpty())

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // newIntent reaches the activity that is already running; the link replaces the box text,
        // and only the click stores it.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(work.toUri())))
        assertTrue(visible(R.id.importBox))
        assertEquals(work.toUri(), text(R.id.credsInput))
        click(R.id.importButton)
        assertEquals(listOf(work), store().list().map { it.bundle })
    }

    @Test
    fun tappingARowMakesItActiveUnlessTheTunnelIsUp() {
        import(home.toUri())
        import(work.toUri())
        // Row 0 is home, the first import, and tapping it makes it active again although work was
        // imported last.
        row(0).performClick()
        assertEquals(home, store().activeBundle())
        assertTrue(text(R.id.activeMeta).contains("Дом"))
        assertTrue(row(0).findViewById<TextView>(R.id.profileLabel).text.endsWith(
            activity.getString(R.string.active_badge)))

        // Both connecting and connected count as up: the tap on work is refused with an error, and
        // home stays active.
        for (up in listOf("connecting", "connected")) {
            status(up)
            row(1).performClick()
            assertEquals(home, store().activeBundle())
            assertEquals(activity.getString(R.string.err_switch_while_connected), text(R.id.errorText))
        }
    }

    @Test
    fun deletingRowsGuardsTheActiveOneWhileTheTunnelIsUp() {
        import(home.toUri())
        import(work.toUri())
        status("connected")
        // With the tunnel up, row 1 (work, active after the last import) cannot be deleted, while
        // row 0 (home, inactive) can.
        row(1).findViewById<View>(R.id.profileDelete).performClick()
        assertEquals(activity.getString(R.string.err_delete_active_connected), text(R.id.errorText))
        assertEquals(2, store().list().size)
        row(0).findViewById<View>(R.id.profileDelete).performClick()
        assertEquals(listOf(work), store().list().map { it.bundle })

        status("disconnected")
        import(home.toUri())
        // After the disconnect, the re-imported home sits at row 1 and is active; deleting it
        // makes work active, and deleting work empties the list.
        row(1).findViewById<View>(R.id.profileDelete).performClick()
        assertEquals(work, store().activeBundle())
        row(0).findViewById<View>(R.id.profileDelete).performClick()
        assertTrue(store().list().isEmpty())
        assertTrue(visible(R.id.profilesEmpty))
    }

    @Test
    fun infoToggleOpensAndClosesTheTechBlock() {
        import(home.toUri())
        status("connected")
        click(R.id.infoToggle)
        assertTrue(visible(R.id.infoMeta))
        val info = text(R.id.infoMeta)
        // The tech block must name the status, server, address and DNS; the assertion message
        // prints the whole text if one is missing.
        for (part in listOf("connected", "home.example:443", "10.8.0.2/32", "1.1.1.1")) {
            assertTrue(info, info.contains(part))
        }
        // The text must not end with ": —" once the connected status and time have been broadcast.
        assertFalse(info.endsWith(": —"))
        click(R.id.infoToggle)
        assertFalse(visible(R.id.infoMeta))
    }

    @Test
    fun cabinetOpensInTheBrowser() {
        // The button is expected to open the cabinet_url string resource through an ACTION_VIEW
        // intent.
        click(R.id.cabinetButton)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(activity.getString(R.string.cabinet_url), started.dataString)
    }
}
