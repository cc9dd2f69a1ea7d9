/*
 * Holds one stored account: id, display label, bundle and timestamps.
 */
package com.jaldanex.umbra.data

import com.jaldanex.umbra.protocol.Bundle

data class Profile(
    val id: String,
    val label: String,
    val bundle: Bundle,
    /** ms since epoch */
    val createdAt: Long,
    val updatedAt: Long,
)
