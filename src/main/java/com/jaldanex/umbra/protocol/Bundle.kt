package com.jaldanex.umbra.protocol

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

/** Connection credentials. Compact form = base64(json). */
data class Bundle(
    val server: String,
    val serverPublicKey: String,
    val clientPrivateKey: String,
    val address: String,
    val dns: List<String> = emptyList(),
    val name: String = "",
    val tlsInsecure: Boolean = false,
    val clientPublicKey: String = "",
) {
    /**
     * Only these four fields are checked; dns, name and the client public key may stay empty. A
     * blank field throws IllegalArgumentException with that field's message.
     */
    fun validate() {
        require(server.isNotBlank()) { "server is required" }
        require(serverPublicKey.isNotBlank()) { "server_public_key is required" }
        require(clientPrivateKey.isNotBlank()) { "private key is required" }
        require(address.isNotBlank()) { "address is required" }
    }

    fun toJson(): String = JSONObject().apply {
        put("v", 1)
        put("server", server)
        put("server_public_key", serverPublicKey)
        put("client_private_key", clientPrivateKey)
        put("client_public_key", clientPublicKey)
        put("address", address)
        put("name", name)
        put("tls_insecure", tlsInsecure)
        put("dns", JSONArray().apply { dns.forEach { put(it) } })
    }.toString()

    /**
     * The required fields are always written; name, dns and the insecure flag appear only when
     * set, and parseUri falls back to the same defaults when they are absent, so dns ["a", "b"]
     * becomes dns=a,b.
     */
    fun toUri(): String {
        val b = Uri.Builder().scheme("umbra").authority("connect")
            .appendQueryParameter("server", server)
            .appendQueryParameter("skey", serverPublicKey)
            .appendQueryParameter("ckey", clientPrivateKey)
            .appendQueryParameter("addr", address)
        if (name.isNotBlank()) b.appendQueryParameter("name", name)
        if (dns.isNotEmpty()) b.appendQueryParameter("dns", dns.joinToString(","))
        if (tlsInsecure) b.appendQueryParameter("insecure", "1")
        return b.build().toString()
    }

    companion object {
        /** Auto-detect format: umbra:// link, base64(json), raw json, or TOML snippet. */
        fun parseAuto(raw: String): Bundle {
            val text = raw.trim()
            require(text.isNotEmpty()) { "empty credentials" }
            // Checks run in order: link prefix, then a leading brace for raw JSON, then base64
            // JSON, and the TOML reader only when that yields null.
            return when {
                text.startsWith("umbra://") -> parseUri(text)
                text.startsWith("{") -> parseJson(text)
                else -> decodeCompact(text) ?: parseToml(text)
            }
        }

        fun parseUri(raw: String): Bundle {
            val u = Uri.parse(raw)
            require(u.scheme == "umbra") { "unexpected scheme" }
            // Blank entries are dropped, so "a,,b" gives [a, b], and a missing parameter gives an
            // empty list.
            val dns = u.getQueryParameter("dns")
                ?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
            return Bundle(
                server = u.getQueryParameter("server").orEmpty(),
                serverPublicKey = u.getQueryParameter("skey").orEmpty(),
                clientPrivateKey = u.getQueryParameter("ckey").orEmpty(),
                address = u.getQueryParameter("addr").orEmpty(),
                dns = dns,
                name = u.getQueryParameter("name").orEmpty(),
                tlsInsecure = u.getQueryParameter("insecure") == "1",
            ).also { it.validate() }
        }

        fun parseJson(raw: String): Bundle {
            // getString throws JSONException when a required key is missing, while optString gives
            // an empty string and optBoolean gives false for absent optional keys.
            val j = JSONObject(raw)
            val dns = ArrayList<String>()
            j.optJSONArray("dns")?.let { arr ->
                for (i in 0 until arr.length()) dns.add(arr.getString(i))
            }
            return Bundle(
                server = j.getString("server"),
                serverPublicKey = j.getString("server_public_key"),
                clientPrivateKey = j.getString("client_private_key"),
                clientPublicKey = j.optString("client_public_key"),
                address = j.getString("address"),
                dns = dns,
                name = j.optString("name"),
                tlsInsecure = j.optBoolean("tls_insecure", false),
            ).also { it.validate() }
        }

        private fun decodeCompact(raw: String): Bundle? {
            return runCatching {
                // The URL-safe alphabet is tried first, then the standard one; if both fail, the
                // outer runCatching turns the failure into null.
                val decoded = runCatching { Base64.getUrlDecoder().decode(raw) }
                    .getOrElse { Base64.getDecoder().decode(raw) }
                // Decoded bytes must start with '{', otherwise null sends parseAuto on to
                // parseToml. An exception from parseJson is swallowed here too, so the caller then
                // sees parseToml's error instead.
                if (decoded.isEmpty() || decoded[0] != '{'.code.toByte()) null
                else parseJson(decoded.toString(Charsets.UTF_8))
            }.getOrNull()
        }

        private fun parseTomlValue(raw: String, key: String): String? {
            // The key is anchored at line start, so the key private_key does not match a
            // client_private_key line, and trailing whitespace is left out of the value.
            val re = Regex("""(?m)^\s*$key\s*=\s*(.+?)\s*$""")
            val match = re.find(raw) ?: return null
            var v = match.groupValues[1].trim()
            // Quotes are stripped only when present at both ends: name = "home" gives home.
            if (v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length - 1)
            }
            return v
        }

        fun parseToml(raw: String): Bundle {
            val dnsRaw = parseTomlValue(raw, "dns")
            // dns is read only in array form: dns = ["a", "b"] yields [a, b], and a bare string
            // yields an empty list.
            val dns = if (dnsRaw != null && dnsRaw.startsWith("[")) {
                Regex("\"([^\"]+)\"").findAll(dnsRaw).map { it.groupValues[1] }.toList()
            } else emptyList()
            return Bundle(
                server = parseTomlValue(raw, "server").orEmpty(),
                serverPublicKey = parseTomlValue(raw, "server_public_key").orEmpty(),
                clientPrivateKey = parseTomlValue(raw, "private_key").orEmpty(),
                address = parseTomlValue(raw, "address").orEmpty(),
                dns = dns,
                name = parseTomlValue(raw, "name").orEmpty(),
                tlsInsecure = parseTomlValue(raw, "tls_insecure")?.equals("true", true) ?: false,
            ).also { it.validate() }
        }
    }
}
