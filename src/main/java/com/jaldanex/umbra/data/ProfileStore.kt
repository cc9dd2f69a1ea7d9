/*
 * Persists client profiles and an active id as one JSON document under a single key in private
 * shared preferences. Every public method reads the whole document, derives a new state and writes
 * it back whole, so nothing is cached between calls. Construction first moves a lone legacy bundle
 * into a single active profile, but only when no profile document exists yet. A stored active id
 * that matches no profile is treated as pointing at the first profile.
 */
package com.jaldanex.umbra.data

import android.content.Context
import android.content.SharedPreferences
import com.jaldanex.umbra.protocol.Bundle
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Local storage for client profiles, kept as JSON in shared preferences.
 */
class ProfileStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    init {
        migrateLegacyIfNeeded()
    }

    fun list(): List<Profile> = read().profiles.toList()

    fun activeId(): String = read().activeId

    fun active(): Profile? {
        val st = read()
        // Falls back to the first profile when the active id is empty or stale, so a non-empty
        // list yields a profile.
        return st.profiles.firstOrNull { it.id == st.activeId } ?: st.profiles.firstOrNull()
    }

    fun activeBundle(): Bundle? = active()?.bundle

    fun setActive(id: String) {
        val st = read()
        // An unknown id throws IllegalArgumentException and leaves stored state unchanged.
        require(st.profiles.any { it.id == id }) { "профиль не найден" }
        write(st.copy(activeId = id))
    }

    /** Add or replace a profile (same client key and server = same account). */
    fun upsert(bundle: Bundle): Profile {
        // If validation throws, nothing is read or written.
        bundle.validate()
        val now = System.currentTimeMillis()
        val st = read()
        // Matches first on a non-blank client public key plus the same server; only if that finds
        // nothing does it try the same private key and server, so a bundle with a blank public key
        // always goes to the second search.
        val idx = st.profiles.indexOfFirst {
            it.bundle.clientPublicKey.isNotBlank() &&
                it.bundle.clientPublicKey == bundle.clientPublicKey &&
                it.bundle.server == bundle.server
        }.takeIf { it >= 0 }
            ?: st.profiles.indexOfFirst {
                it.bundle.clientPrivateKey == bundle.clientPrivateKey && it.bundle.server == bundle.server
            }
        val out = st.profiles.toMutableList()
        // A replaced profile keeps its id, createdAt and list position; only label, bundle and
        // updatedAt change.
        val saved = if (idx >= 0) {
            val old = out[idx]
            old.copy(
                label = labelOf(bundle),
                bundle = bundle,
                updatedAt = now,
            ).also { out[idx] = it }
        } else {
            Profile(
                id = UUID.randomUUID().toString().replace("-", "").take(16),
                label = labelOf(bundle),
                bundle = bundle,
                createdAt = now,
                updatedAt = now,
            ).also { out.add(it) }
        }
        // The saved profile becomes active whether it was new or replaced.
        write(State(saved.id, out))
        return saved
    }

    fun delete(id: String) {
        val st = read()
        val next = st.profiles.filterNot { it.id == id }
        // An absent id leaves the size unchanged, so this throws before anything is written.
        require(next.size < st.profiles.size) { "профиль не найден" }
        // Deleting the active profile hands activity to the first remaining one, or to an empty id
        // when none remain.
        val active = when {
            st.activeId != id -> st.activeId
            next.isNotEmpty() -> next.first().id
            else -> ""
        }
        write(State(active, next))
    }

    private data class State(val activeId: String, val profiles: List<Profile>)

    private fun migrateLegacyIfNeeded() {
        /**
         * An existing profile document, even an empty one, blocks migration.
         */
        if (prefs.contains(KEY_PROFILES)) return
        val legacy = prefs.getString(KEY_LEGACY, null) ?: return
        /**
         * An unparsable legacy value yields no profile and stays stored.
         */
        runCatching { Bundle.parseJson(legacy) }.getOrNull()?.let { bundle ->
            val now = System.currentTimeMillis()
            val profile = Profile(
                id = UUID.randomUUID().toString().replace("-", "").take(16),
                label = labelOf(bundle),
                bundle = bundle,
                createdAt = now,
                updatedAt = now,
            )
            write(State(profile.id, listOf(profile)))
            // The legacy key is removed only after the new document has been written.
            prefs.edit().remove(KEY_LEGACY).apply()
        }
    }

    private fun read(): State {
        // A missing document reads as an empty state with no active id.
        val raw = prefs.getString(KEY_PROFILES, null) ?: return State("", emptyList())
        // Malformed JSON as a whole reads as an empty state; a malformed entry is skipped alone.
        return runCatching {
            val root = JSONObject(raw)
            val arr = root.optJSONArray("profiles") ?: JSONArray()
            val list = buildList {
                for (i in 0 until arr.length()) runCatching {
                    val o = arr.getJSONObject(i)
                    val bundle = Bundle.parseJson(o.getJSONObject("bundle").toString())
                    add(
                        Profile(
                            id = o.getString("id"),
                            label = o.optString("label", labelOf(bundle)),
                            bundle = bundle,
                            createdAt = o.optLong("created_at", 0L),
                            updatedAt = o.optLong("updated_at", 0L),
                        )
                    )
                }
            }
            State(activeId = root.optString("active_id"), profiles = list)
        }.getOrDefault(State("", emptyList()))
    }

    private fun write(state: State) {
        val arr = JSONArray()
        for (p in state.profiles) {
            arr.put(
                JSONObject()
                    .put("id", p.id)
                    .put("label", p.label)
                    .put("created_at", p.createdAt)
                    .put("updated_at", p.updatedAt)
                    .put("bundle", JSONObject(p.bundle.toJson()))
            )
        }
        val root = JSONObject()
            .put("version", 1)
            .put("active_id", state.activeId)
            .put("profiles", arr)
        // apply updates the in-memory preferences immediately and saves to disk in the background,
        // so the next read sees this state.
        prefs.edit().putString(KEY_PROFILES, root.toString()).apply()
    }

    companion object {
        private const val PREFS = "umbra"
        private const val KEY_PROFILES = "profiles_json"
        private const val KEY_LEGACY = "client_bundle_json"

        /**
         * Uses the trimmed name, else the server, else a fixed default; for example, a name of
         * spaces with a blank server gives the default.
         */
        fun labelOf(bundle: Bundle): String =
            bundle.name.trim().ifBlank { bundle.server.ifBlank { "Профиль" } }
    }
}
