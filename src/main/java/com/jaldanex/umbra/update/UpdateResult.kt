package com.jaldanex.umbra.update

/** What [UpdateChecker.check] found: whether a newer version exists and where to get it. */
data class UpdateResult(
    val hasUpdate: Boolean,
    val localVersion: String,
    val remoteVersion: String = "",
    val downloadUrl: String = "",
    val releaseUrl: String = "",
)
