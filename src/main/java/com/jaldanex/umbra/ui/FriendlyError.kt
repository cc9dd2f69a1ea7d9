/*
 * Maps raw error text to a short user-facing hint by case-insensitive substring matching; the
 * Throwable overload flattens an exception into one string and sends it through the same matcher.
 */
package com.jaldanex.umbra.ui

/**
 * Turns raw engine/connection errors into something a non-technical user can act on,
 * instead of exception class names and low-level messages.
 */
object FriendlyError {

    /** Map a raw error message string. Returns "" for null/blank. */
    fun of(raw: String?): String {
        // Null or blank input yields an empty string rather than a hint.
        if (raw.isNullOrBlank()) return ""
        val m = raw.lowercase()
        // Branches are tested in order and the first match wins, so the EOF-plus-handshake case
        // must stay above the plain handshake case; unmatched text is returned unchanged, in its
        // original case.
        return when {
            "permission" in m || "establish()" in m || ("vpn" in m && "grant" in m) ->
                "Нужно разрешение VPN. Подтвердите системный диалог Android."
            "нет кредов" in m || "empty credentials" in m ->
                "Сначала добавьте профиль (umbra://, JSON или файл)."
            "timeout" in m || "timed out" in m ->
                "Сервер не ответил вовремя. Проверьте интернет и адрес."
            "refused" in m || "unreachable" in m || "unknown host" in m || "unable to resolve" in m ->
                "Сервер недоступен. Проверьте сеть или адрес в профиле."
            "certificate" in m || "ssl" in m || "tls" in m || "trust" in m ->
                "Ошибка TLS. Для тестового сервера нужен insecure=1 в конфиге."
            "eofexception" in m || ("eof" in m && ("handshake" in m || "hs2" in m || "unexpected" in m)) ->
                "Сервер отклонил ключ (или оборвал handshake). Удалите профиль и импортируйте свежий umbra:// из кабинета."
            "handshake" in m || "unauthorized" in m || "acl" in m || "peer" in m ->
                "Сервер отклонил ключ. Обновите конфиг в кабинете."
            "scheme" in m || "invalid" in m || "parse" in m || "required" in m || "toml" in m ->
                "Некорректный конфиг. Вставьте umbra://, JSON или TOML из кабинета."
            "closed" in m || "сессия" in m ->
                "Сессия закрыта. Подключитесь снова."
            "отключено" in m ->
                ""
            else -> raw
        }
    }

    fun of(t: Throwable): String {
        val raw = buildString {
            // Including the class name lets exceptions with no message still match, e.g.
            // EOFException lowercases to contain eofexception.
            append(t.javaClass.simpleName).append(' ').append(t.message ?: "")
            append(' ').append(t.toString())
        }
        // If nothing matches, this combined string itself is returned.
        return of(raw)
    }
}
