/*
 * Checks whether a newer build of the app is published, first through the GitHub latest-release
 * API and then through the site's meta.json, keeping the last result in memory for twelve hours.
 * check() is the entry point: it returns the cached result when it is fresh, force is false and
 * the local version matches, otherwise it runs the two lookups in order and caches whatever comes
 * back. Each lookup turns any exception into null so the next source is tried. Both sources decide
 * hasUpdate through isNewer, which compares only the first three numeric components.
 */
package com.jaldanex.umbra.update

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Проверка обновлений в фоне.
 *
 * Алгоритм:
 * 1. Сначала — GitHub Releases.
 * 2. Если GitHub не дал результата — fallback → `downloads/meta.json` на сайте.
 * 3. Если ни GH, ни meta — спокойно возвращаем `UpdateResult(false)`.
 */
object UpdateChecker {

    // The system properties umbra.update.api and umbra.update.site point both sources elsewhere.
    private val API: String get() = System.getProperty("umbra.update.api",
        "https://api.github.com/repos/example-owner/example-client/releases/latest")
    val SITE_ORIGIN: String get() = System.getProperty("umbra.update.site", "https://site.example")
    val META_URL: String get() = "$SITE_ORIGIN/downloads/meta.json"
    /**
     * Twelve hours: 12 * 60 * 60 * 1000 = 43,200,000 ms.
     */
    private const val CACHE_TTL_MS = 12 * 60 * 60 * 1000L

    /**
     * Both fields are set together only by remember().
     */
    @Volatile private var cached: UpdateResult? = null
    @Volatile private var cachedAt: Long = 0L

    fun check(localVersion: String, force: Boolean = false): UpdateResult {
        val now = System.currentTimeMillis()
        cached?.let {
            // Matching localVersion means a cached answer from before an app upgrade is not
            // reused.
            if (!force && now - cachedAt < CACHE_TTL_MS && it.localVersion == localVersion) return it
        }
        val assetName = "umbra-android.apk"
        val r = checkGitHub(localVersion, assetName)
            ?: checkSiteMeta(localVersion, assetName)
            ?: UpdateResult(hasUpdate = false, localVersion = localVersion)
        // The no-update fallback is cached too, so after both sources fail no new request is made
        // until the TTL passes or force is true.
        remember(r); return r
    }

    private fun checkGitHub(local: String, asset: String): UpdateResult? = try {
        val c = (URL(API).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
            setRequestProperty("Accept", "application/vnd.github+json")
            setRequestProperty("User-Agent", "UmbraClient/$local ($asset)")
        }
        try {
            // A non-200 reply yields null, which sends check() on to the site meta.
            if (c.responseCode != 200) null else {
                val obj = JSONObject(c.inputStream.bufferedReader().use { reader -> reader.readText() })
                // Draft or prerelease returns a non-null no-update result, so check() does not
                // fall back to the site in this case.
                if (obj.optBoolean("draft", false) || obj.optBoolean("prerelease", false)) {
                    UpdateResult(hasUpdate = false, localVersion = local)
                } else {
                    // For example, "v1.2.3" becomes "1.2.3".
                    val remoteTag = obj.optString("tag_name", "").trim().removePrefix("v").removePrefix("V")
                    val releaseUrl = obj.optString("html_url", "")
                    val assets = obj.optJSONArray("assets")
                    var downloadUrl = ""
                    if (assets != null) {
                        for (i in 0 until assets.length()) {
                            val a = assets.getJSONObject(i)
                            if (a.optString("name") == asset) {
                                downloadUrl = a.optString("browser_download_url", "")
                                break
                            }
                        }
                    }
                    // A release without the named asset yields null, so the site meta is tried
                    // instead.
                    if (downloadUrl.isBlank()) null else
                        UpdateResult(
                            hasUpdate = isNewer(local, remoteTag),
                            localVersion = local,
                            remoteVersion = remoteTag,
                            downloadUrl = downloadUrl,
                            releaseUrl = releaseUrl
                        )
                }
            }
        } finally { c.disconnect() }
    } catch (_: Exception) { null }

    /**
     * Читаем общий `downloads/meta.json` сайта.
     */
    private fun checkSiteMeta(local: String, asset: String): UpdateResult? = try {
        val c = (URL(META_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "UmbraClient/$local ($asset)")
        }
        try {
            // A JSONException from parseSiteMeta is caught by the outer handler and becomes null.
            if (c.responseCode != 200) null else parseSiteMeta(c.inputStream.bufferedReader().use { it.readText() }, local, asset)
        } finally { c.disconnect() }
    } catch (_: Exception) { null }

    @Throws(JSONException::class)
    fun parseSiteMeta(body: String, localVersion: String, assetName: String): UpdateResult? {
        val obj = JSONObject(body)
        // Only the exact TV asset name selects the "android_tv" block; any other name reads
        // "android".
        val target = if (assetName == "umbra-android-tv.apk") "android_tv" else "android"
        val block = obj.optJSONObject(target) ?: return null

        // The block's own version wins; otherwise the top-level version is used, and if both are
        // blank the result is null.
        val remoteVer = block.optString("version", "").trim().ifEmpty {
            obj.optString("version", "").trim()
        }.removePrefix("v").removePrefix("V").takeIf { it.isNotEmpty() } ?: return null

        val urlField = block.optString("url", "").trim()
        val fileField = block.optString("file", "").trim()
        val downloadUrl = when {
            urlField.isNotEmpty() -> urlField
            // For example, file "x.apk" becomes "/downloads/x.apk", which absoluteSiteUrl then
            // prefixes with SITE_ORIGIN.
            fileField.isNotEmpty() -> "/downloads/$fileField"
            else -> ""
        }
        val absUrl = absoluteSiteUrl(downloadUrl).takeIf { it.isNotEmpty() } ?: return null

        return UpdateResult(
            hasUpdate = isNewer(localVersion, remoteVer),
            localVersion = localVersion,
            remoteVersion = remoteVer,
            downloadUrl = absUrl,
            releaseUrl = "$SITE_ORIGIN/downloads"
        )
    }

    fun absoluteSiteUrl(pathOrUrl: String): String {
        val raw = pathOrUrl.trim()
        if (raw.isEmpty()) return ""
        if (raw.startsWith("https://") || raw.startsWith("http://")) return raw
        val path = if (raw.startsWith("/")) raw else "/$raw"
        return "$SITE_ORIGIN$path"
    }

    private fun remember(r: UpdateResult) { cached = r; cachedAt = System.currentTimeMillis() }

    /** semver-like сравнение: возвращает true ТОЛЬКО если remote строго больше local. */
    fun isNewer(local: String, remote: String): Boolean {
        val a = parse(local) ?: return false
        val b = parse(remote) ?: return false
        // The first differing component decides: for 1.2.9 against 1.3.0, index 1 gives 2 < 3, so
        // the result is true.
        for (i in 0..2) if (a[i] != b[i]) return a[i] < b[i]
        // Equal versions are not newer.
        return false
    }

    private fun parse(s: String): IntArray? {
        val cleaned = s.trim().removePrefix("v").removePrefix("V").let {
            // Drops pre-release and build suffixes, so "1.4.0-beta" parses the same as "1.4.0" and
            // is never treated as newer or older than it.
            val cut = it.indexOfFirst { ch -> ch == '-' || ch == '+' }
            if (cut >= 0) it.substring(0, cut) else it
        }
        if (cleaned.isEmpty()) return null
        val parts = cleaned.split('.')
        val out = IntArray(3)
        // Missing components stay 0, so "2" gives [2,0,0]; components after the third are ignored;
        // a non-numeric component gives null, and isNewer then returns false.
        for (i in 0 until minOf(3, parts.size)) {
            out[i] = parts[i].toIntOrNull() ?: return null
        }
        return out
    }
}
