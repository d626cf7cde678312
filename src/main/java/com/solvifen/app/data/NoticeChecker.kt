package com.solvifen.app.data

import android.content.Context
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Remote-notice checker. A single GET to the notice endpoint, which returns:
 *   { "notice": { "id": 5, "title": "...", "body": "...", "url": "..." } , "broadcast": "..." }
 * ("notice" may be missing or null; "broadcast" is a live banner text).
 *
 * Every operation is wrapped in try/catch: offline, a missing endpoint, or bad JSON simply
 * yields null/empty.
 */
object NoticeChecker {

    private const val ENDPOINT = "https://notices.example/wp-json/solvifen/v1/notice"

    data class Notice(val id: Long, val title: String, val body: String, val url: String)

    /** One request → a [notice], a [broadcast] banner text, or both. */
    data class Feed(val notice: Notice?, val broadcast: String)

    /** One request -> notice + broadcast. Null on any failure (offline, no server, bad JSON). */
    fun fetchFeed(ctx: Context): Feed? = try {
        val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
            )
            setRequestProperty("Accept", "application/json")
            // Each timeout is 6 s, so a stalled request can take about 12 s before failing.
            connectTimeout = 6000
            readTimeout = 6000
        }
        val text = try {
            conn.inputStream.bufferedReader().use(BufferedReader::readText)
        } finally {
            conn.disconnect()
        }
        val json = JSONObject(text)
        Feed(parseNotice(json), parseBroadcast(json))
    } catch (e: Exception) {
        // Any exception ends here, including the IOException that reading inputStream throws on a
        // 4xx or 5xx status, so callers only test for null.
        null
    }

    /** Convenience: just the notice part of fetchFeed(). */
    fun fetchLatest(ctx: Context): Notice? = fetchFeed(ctx)?.notice

    private fun parseNotice(json: JSONObject): Notice? {
        val n = json.optJSONObject("notice") ?: return null
        val id = n.optLong("id", 0L)
        // A missing id reads as 0, so only notices with a positive id are returned, which keeps
        // the poller's greater-than check meaningful.
        if (id <= 0L) return null
        return Notice(
            id = id,
            title = n.optString("title", "").trim(),
            body = n.optString("body", "").trim(),
            url = n.optString("url", "").trim()
        )
    }

    private fun parseBroadcast(json: JSONObject): String {
        // Either a plain string, or an object whose text lives in text/message/title+body.
        // optString would give an object's JSON text, so an object skips the plain-string branch.
        val flat = if (json.opt("broadcast") is JSONObject) "" else json.optString("broadcast", "").trim()
        // On Android, optString returns a JSON null as the text "null", so that is rejected here
        // in any case, like an empty value.
        if (flat.isNotEmpty() && !flat.equals("null", true)) return flat
        val obj = json.optJSONObject("broadcast") ?: return ""
        val text = obj.optString("text", "").trim()
            .ifEmpty { obj.optString("message", "").trim() }
        if (text.isNotEmpty()) return text
        val title = obj.optString("title", "").trim()
        val body = obj.optString("body", "").trim()
        return when {
            // Example: title "Update" and body "New channels" give "Update: New channels".
            title.isNotEmpty() && body.isNotEmpty() -> "$title: $body"
            title.isNotEmpty() -> title
            else -> body
        }
    }
}
