package com.solvifen.app.data

data class Channel(
    val id: String,
    val name: String,
    val url: String,
    val logo: String,
    val group: String,
    val source: String,
    val backup: String = "",
    val extraBackups: List<String> = emptyList(),
    val linkLabels: List<String> = emptyList(),
    val referer: String = "",
    val origin: String = "",
    val cookie: String = "",
    val linkCookies: List<String> = emptyList()
) {
    // Headers built from the non-blank referer, origin and cookie
    fun requestHeaders(): Map<String, String> {
        val headers = LinkedHashMap<String, String>()
        if (referer.isNotBlank()) headers["Referer"] = referer.trim()
        if (origin.isNotBlank()) headers["Origin"] = origin.trim()
        if (cookie.isNotBlank()) headers["Cookie"] = cookie.trim()
        return headers
    }

    // Per-link headers (use link-specific cookie when present, fall back to channel cookie)
    fun headersForLink(index: Int): Map<String, String> {
        val channelHeaders = requestHeaders()
        // A blank or missing link cookie keeps the channel Cookie header.
        val linkCookie = linkCookies.getOrNull(index)?.trim().orEmpty()
        if (linkCookie.isEmpty()) return channelHeaders
        // Copies the headers so the map from requestHeaders() is left unchanged.
        val copy = LinkedHashMap(channelHeaders)
        copy["Cookie"] = linkCookie
        return copy
    }

    // Collects the distinct, non-empty links: main, backup, then extras
    fun links(): List<String> {
        val result = ArrayList<String>()
        fun add(link: String) {
            val clean = link.trim()
            // Trims each link and drops duplicates, so a backup equal to the main URL appears only
            // once.
            if (clean.isNotEmpty() && clean !in result) result += clean
        }
        add(url)
        add(backup)
        extraBackups.forEach { add(it) }
        return result
    }

    fun linkLabel(index: Int): String {
        val label = linkLabels.getOrNull(index)?.trim().orEmpty()
        // Index 0 falls back to "Link 1".
        return label.ifEmpty { "Link ${index + 1}" }
    }
}
