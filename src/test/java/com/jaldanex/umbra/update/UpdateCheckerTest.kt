/*
 * Runs UpdateChecker.check against UpdateServerStub, which serves files from a temporary folder.
 * The checker is pointed at the stub through the "umbra.update.api" and "umbra.update.site" system
 * properties. The releases/latest file acts as the latest-release JSON, and downloads/meta.json
 * holds the site's fallback metadata. Request counts show that a check without force and with the
 * same local version reuses the cached result, while force or a different local version makes a
 * new request. Drafts, prereleases and tags no newer than the local version give no update.
 */
package com.jaldanex.umbra.update

import com.jaldanex.umbra.stubs.UpdateServerStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UpdateCheckerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: UpdateServerStub
    /**
     * A getter, so each use resolves against the folder created for the current test.
     */
    private val release get() = File(folder.root, "releases/latest")

    @Before
    fun start() {
        server = UpdateServerStub(folder.root)
        // System properties are global to the JVM, so they are set before each test and cleared
        // after it.
        System.setProperty("umbra.update.api", "${server.origin}/releases/latest")
        System.setProperty("umbra.update.site", server.origin)
        File(folder.root, "downloads").mkdirs()
        File(folder.root, "releases").mkdirs()
        File(folder.root, "downloads/meta.json")
            .writeText("""{"android": {"version": "0.4.0", "file": "umbra-0.4.0.apk"}}""")
    }

    @After
    fun stop() {
        server.close()
        System.clearProperty("umbra.update.api")
        System.clearProperty("umbra.update.site")
    }

    /**
     * Writes a release whose only asset has the given name; flags is spliced in before "assets"
     * and must end with a comma.
     */
    private fun release(tag: String, asset: String = "umbra-android.apk", flags: String = "") = release.writeText(
        """{"tag_name": "$tag", "html_url": "https://releases/$tag", $flags
           "assets": [{"name": "$asset", "browser_download_url": "https://dl/$tag/$asset"}]}"""
    )

    @Test
    fun reportsTheNewerReleaseAndCachesTheAnswer() {
        release("v0.3.0")
        val result = UpdateChecker.check("0.2.5", force = true)
        assertTrue(result.hasUpdate)
        assertEquals("0.3.0", result.remoteVersion)
        assertEquals("https://dl/v0.3.0/umbra-android.apk", result.downloadUrl)
        // The request count after the forced check is the baseline for the cache checks that
        // follow.
        val asked = server.requests.get()
        assertEquals(result, UpdateChecker.check("0.2.5"))
        assertEquals(asked, server.requests.get())
        UpdateChecker.check("0.2.5", force = true)
        assertEquals(asked + 1, server.requests.get())
        UpdateChecker.check("0.2.6")
        assertEquals(asked + 2, server.requests.get())
    }

    @Test
    fun fallsBackToSiteMetaWithoutTheAssetOrTheRelease() {
        // The release lacks the expected asset name, so the version and file come from meta.json,
        // with the URL built under the site origin; deleting the release file gives the same
        // result.
        release("v0.3.0", asset = "other.apk")
        val meta = UpdateChecker.check("0.2.5", force = true)
        assertTrue(meta.hasUpdate)
        assertEquals("0.4.0", meta.remoteVersion)
        assertEquals("${server.origin}/downloads/umbra-0.4.0.apk", meta.downloadUrl)
        release.delete()
        assertEquals(meta, UpdateChecker.check("0.2.5", force = true))
    }

    @Test
    fun draftsPrereleasesAndOlderVersionsAreNoUpdate() {
        // A forced check with either flag makes exactly one request and offers nothing, so
        // meta.json is not fetched as a fallback either.
        for (flag in listOf("\"draft\": true,", "\"prerelease\": true,")) {
            release("v0.9.0", flags = flag)
            val asked = server.requests.get()
            assertFalse(UpdateChecker.check("0.2.5", force = true).hasUpdate)
            assertEquals(asked + 1, server.requests.get())
        }
        // An equal tag and an older one both give no update, and the leading "v" is dropped before
        // comparing, as the earlier "0.3.0" result shows.
        for (tag in listOf("v0.2.5", "v0.2.4")) {
            release(tag)
            assertFalse(UpdateChecker.check("0.2.5", force = true).hasUpdate)
        }
    }
}
