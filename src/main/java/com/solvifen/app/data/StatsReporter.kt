package com.solvifen.app.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Sends small usage pings to the stats endpoint.
 *
 * Per ping it sends: a random install id (a v4 UUID generated once per install), an
 * event name, the channel name, the app version, and for problem reports the link index and kind.
 *
 * Events:
 *  - app_open     : at most once per calendar day while the process lives
 *  - channel_play : a channel started playing
 *  - heartbeat    : playback is ongoing
 *  - problem      : a problem report (carries link + kind)
 *
 * Fire-and-forget: every request runs on a background single-thread executor and is wrapped
 * in try/catch, so any error is silently ignored.
 */
object StatsReporter {

    private const val ENDPOINT = "https://notices.example/wp-json/solvifen/v1/ping"

    /**
     * One thread sends pings one at a time in call order, so a slow request delays every ping
     * queued after it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile private var lastOpenDay = ""

    /** Stable anonymous id: a random UUID generated on first use, then kept for the install. */
    private fun installId(ctx: Context): String {
        val sp = ctx.getSharedPreferences("solvifen_stats", Context.MODE_PRIVATE)
        // installId only runs on the single executor thread, so two concurrent pings cannot both
        // generate and store different ids.
        sp.getString("install_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        sp.edit().putString("install_id", id).apply()
        return id
    }

    /** Sends app_open once per calendar day (device timezone). */
    fun appOpen(ctx: Context) {
        // Locale.US keeps the digits ASCII, so the day string compares the same under any device
        // locale.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // lastOpenDay lives only in memory, so a new process sends app_open again on the same day.
        if (today == lastOpenDay) return // in-memory guard: no double-count on activity recreate
        lastOpenDay = today
        send(ctx, "app_open", "")
    }

    /** Reports that a channel started playing. */
    fun channelPlay(ctx: Context, channelName: String) = send(ctx, "channel_play", channelName)

    /** Reports that playback of a channel is still running. */
    fun heartbeat(ctx: Context, channelName: String) = send(ctx, "heartbeat", channelName)

    /** Problem report — carries link index + kind. */
    fun problemReport(ctx: Context, channelName: String, linkIndex: Int, kind: String) =
        send(ctx, "problem", channelName, JSONObject().put("link", linkIndex).put("kind", kind))

    private fun send(ctx: Context, event: String, channelName: String) =
        send(ctx, event, channelName, null)

    private fun send(ctx: Context, event: String, channelName: String, extras: JSONObject?) {
        // The application context is used so a queued task does not hold a reference to an
        // Activity.
        val app = ctx.applicationContext
        executor.execute {
            try {
                val json = JSONObject()
                    .put("id", installId(app))
                    .put("event", event)
                    .put("channel", channelName)
                    .put("version", appVersionName(app))
                // Extras are merged into the top level, e.g. a problem report adds "link" and
                // "kind". A key named id, event, channel or version would overwrite that field.
                extras?.keys()?.forEach { json.put(it, extras.get(it)) }
                val body = json.toString()
                val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("User-Agent", "SolviFen/${appVersionName(app)}")
                    connectTimeout = 8000
                    readTimeout = 8000
                    doOutput = true
                }
                try {
                    // Kotlin's toByteArray encodes as UTF-8, matching JSON's expected encoding.
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    conn.responseCode // flush the request; response body is ignored
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Silent: connection failures are ignored.
            }
        }
    }
}
