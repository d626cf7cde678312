package com.solvifen.app.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

// ─── Events ──────────────────────────────────────────────────────────────────

object EventsChecker {

    // Remote JSON file listing scheduled events.
    private const val ENDPOINT = "https://schedule.example/events.json"

    /** One scheduled event. [time] is a plain display label; [endsAtMs]
     *  (epoch millis, 0 = none) auto-expires the row. */
    data class Event(
        val title: String,
        val time: String,            // display label (may be "")
        val live: Boolean,
        val channels: List<String>,  // optional channel names
        val endsAtMs: Long = 0L,     // epoch millis of expiry; 0 = no expiry
        val subtitle: String = ""    // optional caption
    ) {
        /**
         * An endsAtMs of 0 never expires. The bound is inclusive, so a row is expired at exactly
         * endsAtMs.
         */
        fun isExpired(nowMs: Long = System.currentTimeMillis()) =
            endsAtMs > 0 && nowMs >= endsAtMs
    }

    /** Fetch + filter the event file. Returns only unexpired events; any failure
     *  (offline, unhosted, bad JSON) returns an empty list. */
    fun fetch(ctx: Context): List<Event> {
        return try {
            val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("User-Agent", "SolviFen/${appVersionName(ctx)}")
                connectTimeout = 6000
                readTimeout = 6000
            }
            // HttpURLConnection throws here on an error status, so 4xx/5xx responses also end in
            // an empty list.
            val body = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            val arr = JSONObject(body).optJSONArray("events") ?: return emptyList()
            val out = mutableListOf<Event>()
            // One timestamp is used for every row, so all rows are judged against the same
            // instant.
            val now = System.currentTimeMillis()
            for (i in 0 until arr.length()) {
                // Entries that are not objects, and rows with blank titles, are skipped instead of
                // failing the whole file.
                val o = arr.optJSONObject(i) ?: continue
                val title = o.optString("title", "").trim()
                if (title.isEmpty()) continue
                val chs = mutableListOf<String>()
                o.optJSONArray("channels")?.let { a ->
                    for (j in 0 until a.length())
                        a.optString(j, "").trim().takeIf { it.isNotEmpty() }?.let { chs.add(it) }
                }
                // Lenient expiry read: accept ends/end/expires, first non-empty wins.
                val endsRaw = listOf("ends", "end", "expires")
                    .firstNotNullOfOrNull { k -> o.optString(k, "").trim().takeIf { it.isNotEmpty() } } ?: ""
                // A missing or unparseable expiry gives 0, so the row stays visible.
                val e = Event(title, o.optString("time", "").trim(),
                    o.optBoolean("live", false), chs, parseEnds(endsRaw),
                    o.optString("subtitle", "").trim())
                if (!e.isExpired(now)) out.add(e)
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Pure: parse expiry date (ISO-8601 / bare date) into epoch millis for
     *  Event.isExpired. 0L = no expiry OR unparseable, so a malformed date
     *  never hides a row. */
    fun parseEnds(raw: String): Long {
        val s = raw.trim()
        if (s.isEmpty()) return 0L
        // Accepts "yyyy-MM-dd HH:mm:ss" by turning the space into the 'T' the patterns expect.
        val norm = s.replace(" ", "T").let {
            // A trailing Z becomes +00:00 so the XXX patterns can read it as UTC.
            if (it.endsWith("Z", ignoreCase = true)) it.dropLast(1) + "+00:00" else it
        }
        // Order matters. parse() accepts a matching prefix and ignores the rest, so trying
        // "yyyy-MM-dd" first would silently drop the time part.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")
        for (p in patterns) {
            try {
                // Locale.US keeps parsing independent of the device locale. A fresh formatter per
                // attempt shares no state between calls.
                val f = SimpleDateFormat(p, Locale.US)
                // Bare dates / no-offset strings have no zone; treat as UTC.
                if (!p.contains("X") && !p.contains("Z")) f.timeZone = TimeZone.getTimeZone("UTC")
                // The Z pattern letter expects an offset without a colon (+0000).
                @Suppress("RegExpSimpleQuantifier")
                val candidate = if (p.endsWith("Z")) norm.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2") else norm
                // A failed parse throws and is caught, then the next pattern is tried.
                return f.parse(candidate)?.time ?: continue
            } catch (_: Exception) { /* try next pattern */ }
        }
        return 0L
    }
}
