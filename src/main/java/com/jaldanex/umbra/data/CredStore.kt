/*
 * Gives a single-bundle interface over ProfileStore: saving upserts, loading returns the active
 * profile's bundle, and clearing deletes the active profile.
 */
package com.jaldanex.umbra.data

import android.content.Context
import com.jaldanex.umbra.protocol.Bundle

/** Deprecated shim — delegates to [ProfileStore]. */
@Deprecated("Use ProfileStore")
class CredStore(context: Context) {
    private val store = ProfileStore(context)

    fun save(bundle: Bundle) {
        store.upsert(bundle)
    }

    fun load(): Bundle? = store.activeBundle()

    fun clear() {
        // Does nothing when there are no profiles.
        val p = store.active() ?: return
        store.delete(p.id)
    }
}
