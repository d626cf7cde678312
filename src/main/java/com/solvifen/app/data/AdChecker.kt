/*
 * Fetches an ad configuration over HTTP with retries, trying a static JSON file before a backend
 * endpoint on each attempt. It accepts either a nested "ad" object or flat top-level fields. A
 * successful result goes to Prefs and is then posted to registered listeners on the main thread.
 * fetch blocks its caller with sleeps and network I/O.
 */
package com.solvifen.app.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet

object AdChecker {
    private const val ENDPOINT = "https://backend.example/wp-json/app/v1/ad"
    private const val STATIC_ENDPOINT = "https://static.example/ad.json"
    /**
     * Waits before the second and third attempts: attempt 1 sleeps 1500 ms and attempt 2 sleeps
     * 3000 ms, so MAX_ATTEMPTS must stay one more than this array's size.
     */
    private val BACKOFF_MS = longArrayOf(1500L, 3000L)
    private const val MAX_ATTEMPTS = 3
    /**
     * The copy-on-write set lets listeners be added or removed while a notification is iterating,
     * and adding the same lambda twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<(AdConfig) -> Unit>()

    fun addListener(listener: (AdConfig) -> Unit) { listeners.add(listener) }
    fun removeListener(listener: (AdConfig) -> Unit) { listeners.remove(listener) }

    private fun notifyListeners(cfg: AdConfig) {
        if (listeners.isEmpty()) return
        // Listeners run on the main thread, and each call is guarded so one throwing listener
        // doesn't stop the rest.
        Handler(Looper.getMainLooper()).post {
            listeners.forEach {
                try { it.invoke(cfg) } catch (_: Exception) {}
            }
        }
    }

    data class AdConfig(val enabled: Boolean, val image: String, val url: String)

    fun fetch(ctx: Context): AdConfig? {
        var attempt = 0
        while (attempt < MAX_ATTEMPTS) {
            if (attempt > 0) {
                try {
                    Thread.sleep(BACKOFF_MS[attempt - 1])
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return null
                }
            }
            val cfg = fetchOnce(ctx)
            if (cfg != null) {
                // A Prefs failure is ignored so the caller and listeners still get the fetched
                // config.
                try { Prefs.setAdConfig(ctx, cfg.enabled, cfg.image, cfg.url) } catch (_: Exception) {}
                notifyListeners(cfg)
                return cfg
            }
            attempt++
        }
        return null
    }

    private fun fetchOnce(ctx: Context): AdConfig? {
        val endpoints = listOf(STATIC_ENDPOINT, ENDPOINT)
        for (endpoint in endpoints) {
            try {
                val txt = fetchText(endpoint) ?: continue
                // Malformed JSON throws and is caught below, so both that and an unrecognised
                // shape fall through to the next endpoint.
                return parse(txt) ?: continue
            } catch (_: Exception) { }
        }
        return null
    }

    private fun parse(text: String): AdConfig? {
        val s = text.trim()
        if (!s.startsWith("{")) return null
        val root = JSONObject(s)
        if (root.has("ad")) {
            // An "ad" key whose value is not an object yields a disabled, empty config, which
            // still counts as success and stops retries.
            val ad = root.optJSONObject("ad") ?: return AdConfig(false, "", "")
            val enabled = ad.optBoolean("enabled", false)
            val image = ad.optString("image", "").trim()
            val url = ad.optString("url", "").trim()
            return AdConfig(enabled, image, url)
        }
        if (root.has("enabled") || root.has("image")) {
            val enabled = root.optBoolean("enabled", false)
            val image = root.optString("image", "").trim()
            val url = root.optString("url", "").trim()
            return AdConfig(enabled, image, url)
        }
        return null
    }

    // Follows at most one redirect
    private fun fetchText(urlStr: String): String? {
        var current = urlStr
        var hops = 0
        while (hops < 2) {
            val raw = URL(current).openConnection() as HttpURLConnection
            raw.requestMethod = "GET"
            raw.instanceFollowRedirects = false
            raw.setRequestProperty("User-Agent", BROWSER_USER_AGENT)
            raw.setRequestProperty("Accept", "application/json")
            raw.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            raw.connectTimeout = 6000
            raw.readTimeout = 6000
            // Disconnects before rethrowing a connect or timeout failure; fetchOnce catches it and
            // moves on to the next endpoint.
            val code = try { raw.responseCode } catch (e: Exception) { raw.disconnect(); throw e }
            if (code in 301..308) {
                val loc = raw.getHeaderField("Location")
                raw.disconnect()
                // A missing Location or a second redirect (hops already 1) gives up with null;
                // otherwise a relative Location is resolved against the current URL.
                if (loc.isNullOrBlank() || hops == 1) return null
                current = URL(URL(current), loc).toString()
                hops++
                continue
            }
            if (code in 200..299) {
                return try {
                    raw.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    raw.disconnect()
                }
            }
            raw.disconnect()
            return null
        }
        return null
    }

    const val BROWSER_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
}
