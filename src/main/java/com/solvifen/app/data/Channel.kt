package com.solvifen.app.data

import android.content.Context
import android.graphics.Color
import android.os.Build
import java.net.URLEncoder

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

// FNV-1a 64-bit hash of the key, with the sign bit masked off so the id is
// never negative.
fun stableItemId(key: String): Long {
    // Kotlin Long multiplication wraps on overflow, which is the modular arithmetic FNV needs.
    // Each UTF-16 char code is hashed, not UTF-8 bytes, so non-ASCII keys differ from byte-based
    // FNV.
    var h = -3750763034362895579L
    for (c in key) h = (h xor c.code.toLong()) * 1099511628211L
    return h and 0x7FFFFFFFFFFFFFFF
}

/** App versionName from the package manager ("" if unreadable). */
fun appVersionName(ctx: Context): String = try {
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
} catch (_: Exception) { "" }

/** App versionCode from the package manager (0 on failure). */
@Suppress("DEPRECATION")
fun appVersionCode(ctx: Context): Long = try {
    val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
} catch (_: Exception) { 0L }

// Deterministic colour from name so each channel keeps its own hue
private val PALETTE = listOf(
    "#E11D48","#0891B2","#7C3AED","#F59E0B","#059669","#DB2777",
    "#2563EB","#9333EA","#0D9488","#B45309","#DC2626","#1D4ED8"
)
/**
 * hashCode() can be negative. Adding the size before the second modulo keeps the index in 0..11,
 * e.g. -5 % 12 = -5, then (-5 + 12) % 12 = 7.
 */
fun channelColor(name: String): Int =
    Color.parseColor(PALETTE[(name.hashCode() % PALETTE.size + PALETTE.size) % PALETTE.size])

/** Short initials for a channel name; "TV" when the name has no words. */
fun channelInitials(name: String): String {
    val words = name.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
    if (words.isEmpty()) return "TV"
    val w0 = words[0]
    // A short first word of capitals or digits is kept as an acronym: "BBC One" gives "BBC".
    // "ESPN2" is five chars, so it falls through and gives "ES".
    if (w0.length <= 4 && w0.all { it.isUpperCase() || it.isDigit() })
        return w0.take(3)
    // words[1][0] cannot fail because empty words were filtered out. "Sky News" gives "SN".
    return if (words.size >= 2) "${w0[0]}${words[1][0]}".uppercase()
    else w0.take(2).uppercase()
}

/**
 * Route a logo through the images.weserv.nl proxy so every logo comes back
 * as a 220x220 PNG. `fit=contain` fits the whole logo inside the square and
 * pads the shorter side instead of cropping it. https sources are passed with
 * the `ssl:` prefix; a blank logo yields "".
 */
fun proxiedLogoUrl(logo: String): String {
    if (logo.isBlank()) return ""
    val ssl = logo.startsWith("https://")
    val stripped = logo.removePrefix("https://").removePrefix("http://")
    // The "ssl:" prefix is encoded along with the host, so ':' and '/' reach the proxy as %3A and
    // %2F.
    val encodedSource = URLEncoder.encode(if (ssl) "ssl:$stripped" else stripped, "UTF-8")
    return "https://images.weserv.nl/?url=$encodedSource&w=220&h=220&fit=contain&output=png"
}
