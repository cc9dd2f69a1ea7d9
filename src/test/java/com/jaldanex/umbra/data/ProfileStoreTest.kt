/*
 * Checks, against Robolectric's "umbra" shared preferences, how ProfileStore and the deprecated
 * CredStore share the stored profiles. A CredStore save shows up as a ProfileStore profile, and a
 * CredStore clear empties the list. A legacy "client_bundle_json" value is moved into the one
 * active profile and its key removed, while an unparseable legacy value is left in place. A
 * corrupted entry in "profiles_json" hides only that entry. Every test builds new ProfileStore
 * instances, so each assertion reads what was written to preferences.
 */
package com.jaldanex.umbra.data

import android.content.Context
import com.jaldanex.umbra.protocol.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("umbra", Context.MODE_PRIVATE)
    /**
     * The name becomes the profile label that active() is expected to return after migration.
     */
    private val home = Bundle("home.example:443", "c2tleQ", "Y2tleQ", "10.8.0.2/32", name = "Дом")

    @Test
    @Suppress("DEPRECATION")
    fun credStoreSavesLoadsAndClearsThroughProfiles() {
        val creds = CredStore(context)
        creds.save(home)
        assertEquals(home, creds.load())
        assertEquals(listOf(home), ProfileStore(context).list().map { it.bundle })
        creds.clear()
        assertNull(creds.load())
        assertTrue(ProfileStore(context).list().isEmpty())
    }

    @Test
    fun legacyBundleBecomesTheOneActiveProfile() {
        // commit() writes synchronously, so the store built on the next line already sees the
        // legacy key.
        prefs.edit().putString("client_bundle_json", home.toJson()).commit()
        val store = ProfileStore(context)
        assertEquals(listOf(home), store.list().map { it.bundle })
        assertEquals("Дом", store.active()!!.label)
        // Once the store has read the legacy value, the key must be gone, so the migration does
        // not run again.
        assertTrue(!prefs.contains("client_bundle_json"))
    }

    @Test
    fun unparseableLegacyValueIsLeftAlone() {
        prefs.edit().putString("client_bundle_json", "{broken").commit()
        assertTrue(ProfileStore(context).list().isEmpty())
        assertEquals("{broken", prefs.getString("client_bundle_json", null))
    }

    @Test
    fun anUnreadableEntryLeavesTheOtherProfiles() {
        ProfileStore(context).upsert(home)
        ProfileStore(context).upsert(home.copy(server = "work.example:443", name = "Работа"))
        // The first entry's bundle now lacks its server, which the parser rejects.
        val root = JSONObject(prefs.getString("profiles_json", null)!!)
        // Entry 0 is home, the first upsert; only its server field is removed, so just that one
        // entry turns unreadable.
        root.getJSONArray("profiles").getJSONObject(0).getJSONObject("bundle").remove("server")
        prefs.edit().putString("profiles_json", root.toString()).commit()
        assertEquals(listOf("Работа"), ProfileStore(context).list().map { it.label })
        // A later upsert keeps the surviving entry and adds after it, and the broken home entry
        // does not come back.
        ProfileStore(context).upsert(home.copy(server = "cafe.example:443", name = "Кафе"))
        assertEquals(listOf("Работа", "Кафе"), ProfileStore(context).list().map { it.label })
    }
}
