/*
 * Builds the app's channel list by downloading M3U playlists, parsing them into Channel objects
 * and caching the result as JSON in app storage. fetchAll reads the curated list first. It adds
 * the public lists, with the embedded Bangladesh entries in front, and then the bundled asset,
 * each only while fewer than 40 channels have been gathered; custom playlists are added every
 * time. Every tier goes through parseM3u and a URL-keyed de-duplication in which the earliest tier
 * wins, then preferHighestQuality trims same-name variants. saveCache writes the result so that
 * loadCache can return it on a later launch before any network call, and a failing source only
 * shrinks the list.
 */
package com.solvifen.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads channels from:
 *  1. The curated M3U playlist,
 *  2. The public iptv-org M3U playlists plus an embedded Bangladesh list,
 *  3. The app's own bundled channels.m3u asset (offline fallback), and
 *  4. Any custom playlist URLs the user added in settings.
 * It PARSES the .m3u text into channel names + logos + groups, and saves a cache
 * that can be loaded before the network is reached.
 */
object PlaylistRepository {

    /**
     * Fetched first in fetchAll with the source key "curated", the same key the bundled asset
     * uses, so entries from both lists share quality-grouping keys.
     */
    private const val CURATED_URL = "https://channels-host.example/channels.m3u"

    /**
     * key becomes each parsed channel's source unless the entry has x-cat, and "bd" is the value
     * the embedded-list filter in fetchAll matches on.
     */
    data class Source(val key: String, val label: String, val url: String)

    // Country-level endpoints for Bangladesh/India, plus the Sports category.
    val DEFAULT_SOURCES = listOf(
        Source("bd",     "Bangladesh",
            "https://iptv-org.github.io/iptv/countries/bd.m3u"),
        Source("in",     "India",
            "https://iptv-org.github.io/iptv/countries/in.m3u"),
        Source("sports", "Sports",
            "https://iptv-org.github.io/iptv/categories/sports.m3u"),
    )

    /**
     * Captures name/value pairs such as tvg-logo="a.png" from an #EXTINF line; a value ends at the
     * next double quote, so it cannot contain one.
     */
    private val ATTR_REGEX = Regex("""([\w-]+)="([^"]*)"""")

    // Embedded Bangladesh channels, added ahead of the public playlists.
    // Remote "bd" entries with the same base name are dropped in their favour.
    private val EXTRA_BD: List<Channel> = listOf(
        extra("Somoy TV",       "https://tvsen6.aynaott.com/4XcqdovJzbbC9WdJA9gk/index.m3u8", "News", "http://203.0.113.10:8080/SOMOY-TV/index.m3u8"),
        extra("Jamuna TV",      "https://tvsen6.aynaott.com/KGdZEdA7qQ43dmPkgk1j/index.m3u8", "News", "http://203.0.113.10:8080/Jamuna-TV/index.m3u8"),
        extra("Ekattor TV",     "https://tvsen6.aynaott.com/EWDrV5QskgarZEUBb3pU/index.m3u8", "News", "http://203.0.113.10:8080/Ekattor-TV/index.m3u8"),
        extra("Independent TV", "http://203.0.113.10:8080/Indipendent/index.m3u8",             "News", "https://owrcovcrpy.gpcdn.net/bpk-tv/1704/output/index.m3u8"),
        extra("Channel 24",     "http://203.0.113.10:8080/Channel-24/index.m3u8",              "News", "https://owrcovcrpy.gpcdn.net/bpk-tv/1703/output/index.m3u8"),
        extra("News 24",        "https://tvsen6.aynaott.com/cdgr3tw6WoG7JyRnLbi0/index.m3u8", "News", "https://owrcovcrpy.gpcdn.net/bpk-tv/1708/output/index.m3u8"),
        extra("ATN News",       "https://tvsen6.aynaott.com/da6WMXAk/index.m3u8",             "News", "https://stream-relay.example/atn-news/index.m3u8"),
        extra("DBC News",       "https://tvsen6.aynaott.com/pF66Tkz0qFwP2aMMqHyt/index.m3u8", "News", "https://stream-relay.example/dbc-news/index.m3u8"),
        extra("Ekhon TV",       "https://tvsen6.aynaott.com/fbgZV3X17hwWcyfZ4pdb/index.m3u8", "News", "http://203.0.113.10:8080/Ekhon-TV/index.m3u8"),
        extra("Channel i",      "https://tvsen6.aynaott.com/FNHpYvGZ7FkCE10PwTHm/index.m3u8", "Bangladesh", "https://stream-relay.example/channel-i/index.m3u8"),
        extra("NTV",            "https://tvsen5.aynaott.com/xV4jEKf3D9zc/index.m3u8",         "Bangladesh", "https://60417ddeaf0d9.streamlock.net/ntv/videontv/playlist.m3u8"),
        extra("Deepto TV",      "http://203.0.113.10:8080/Deepto-TV/index.m3u8",              "Bangladesh", "https://owrcovcrpy.gpcdn.net/bpk-tv/1711/output/index.m3u8"),
        extra("SATV",           "https://owrcovcrpy.gpcdn.net/bpk-tv/1720/output/1720.m3u8",  "Bangladesh"),
        extra("Bangla TV",      "https://bldcmprod-cdn.toffeelive.com/cdn/live/bangla_tv/playlist.m3u8", "Bangladesh"),
        extra("Maasranga TV",   "https://mtv.sunplex.live/MAASRANGA/index.m3u8",             "Bangladesh"),
        extra("Ekushey TV",     "https://ekusheyserver.com/etvlivesn.m3u8",                  "Bangladesh"),
    )

    /**
     * Works as a two-line state machine: an #EXTINF line stores its attributes and title as
     * pending, and the next line starting with "http" emits a Channel from them. Blank lines and
     * other # lines in between are skipped without losing the pending entry. Any other line clears
     * it, so an entry whose URL uses another scheme is dropped, and a URL with no #EXTINF before
     * it is ignored.
     */
    fun parseM3u(text: String, sourceKey: String): List<Channel> {
        val out = mutableListOf<Channel>()
        var pendingName: String? = null
        var pendingLogo = ""
        var pendingGroup = ""
        var pendingCat = ""
        var pendingBackup: List<String> = emptyList()
        var pendingLinkLabels: List<String> = emptyList()
        var pendingReferer = ""
        var pendingOrigin = ""
        var pendingCookie = ""
        var pendingLinkCookies: List<String> = emptyList()

        for (line in text.lineSequence()) {
            val l = line.trim()
            when {
                l.startsWith("#EXTINF") -> {
                    val attrs = mutableMapOf<String, String>()
                    for (m in ATTR_REGEX.findAll(l)) attrs[m.groupValues[1]] = m.groupValues[2]
                    pendingLogo = attrs["tvg-logo"].orEmpty()
                    pendingGroup = attrs["group-title"].orEmpty()
                    // Up to five backup links in attribute order; blanks are removed, so if only
                    // x-backup3 is set it ends up first.
                    pendingBackup = listOf(attrs["x-backup"].orEmpty(), attrs["x-backup2"].orEmpty(),
                        attrs["x-backup3"].orEmpty(), attrs["x-backup4"].orEmpty(), attrs["x-backup5"].orEmpty())
                        .filter { it.isNotBlank() }
                    // Splitting a missing or empty attribute yields one empty string, so in that
                    // case this list is [""] rather than empty.
                    pendingLinkLabels = attrs["x-link-labels"].orEmpty().split(',').map { it.trim() }
                    pendingCat = attrs["x-cat"].orEmpty()
                    pendingReferer = attrs["x-referer"].orEmpty()
                    pendingOrigin = attrs["x-origin"].orEmpty()
                    pendingCookie = attrs["x-cookie"].orEmpty()
                    // Per-link cookies x-cookie1..6, trimmed after the last non-empty one.
                    val linkCookieRaw = (1..6).map { attrs["x-cookie$it"].orEmpty() }
                    val lastCookie = linkCookieRaw.indexOfLast { it.isNotEmpty() }
                    // Example: with only x-cookie1 and x-cookie3 set this gives [c1, "", c3],
                    // keeping positions aligned with the links; with none set the list is empty.
                    pendingLinkCookies = if (lastCookie >= 0) linkCookieRaw.take(lastCookie + 1) else emptyList()
                    // The title is whatever follows the last comma, so a title that itself
                    // contains a comma keeps only its final part.
                    pendingName = l.substringAfterLast(',').trim()
                }
                l.isEmpty() || l.startsWith("#") -> { /* ignore */ }
                pendingName != null && l.startsWith("http") -> {
                    // The first backup goes to backup and the rest to extraBackups; an empty title
                    // becomes "Channel", and x-cat overrides the caller's source key.
                    out.add(Channel(
                        url = l, name = pendingName.ifEmpty { "Channel" },
                        id = l, logo = pendingLogo, group = pendingGroup,
                        source = pendingCat.ifEmpty { sourceKey },
                        backup = pendingBackup.firstOrNull().orEmpty(),
                        extraBackups = pendingBackup.drop(1),
                        linkLabels = pendingLinkLabels,
                        referer = pendingReferer, origin = pendingOrigin,
                        cookie = pendingCookie, linkCookies = pendingLinkCookies,
                    ))
                    // Clearing the name means a second URL line after the same #EXTINF is ignored.
                    pendingName = null
                }
                else -> pendingName = null
            }
        }
        return out
    }

    /**
     * Blocking GET that reads the whole body as text, with a 15 s connect and 25 s read timeout,
     * so on Android it must run off the main thread. An HTTP error status makes inputStream throw
     * an IOException, which each caller in fetchAll catches.
     */
    private fun fetchText(urlStr: String): String {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 25000
            setRequestProperty("User-Agent", "SolviFen/1.3")
            instanceFollowRedirects = true
        }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    /**
     * Reads a file packaged in the APK's assets; a missing asset throws, and fetchAll catches
     * that.
     */
    private fun loadAssetText(ctx: Context, name: String): String =
        ctx.assets.open(name).bufferedReader().use { it.readText() }

    /**
     * Priority-ordered loading. The curated channels load first;
     * Bangladesh/India/Sports follow; the bundled offline list is the last safety net.
     */
    fun fetchAll(ctx: Context): List<Channel> {
        // seen holds URLs across all tiers, so a link added by an earlier tier is skipped later
        // even if its name or metadata differ.
        val all = mutableListOf<Channel>(); val seen = HashSet<String>()
        fun addUnique(list: List<Channel>) { for (c in list) if (seen.add(c.url)) all.add(c) }

        // Priority #1 — the curated channel list.
        try { addUnique(parseM3u(fetchText(CURATED_URL), "curated")) } catch (_: Exception) {}

        // Priority #2 — Bangladesh → India → Sports public playlists, with the
        // embedded Bangladesh list in front.
        if (all.size < 40) {
            // The remote lists are de-duplicated among themselves first, so for a shared link the
            // Bangladesh list wins over India and Sports.
            val remote = mutableListOf<Channel>(); val remoteSeen = HashSet<String>()
            for (s in DEFAULT_SOURCES) {
                try {
                    for (c in parseM3u(fetchText(s.url), s.key)) if (remoteSeen.add(c.url)) remote.add(c)
                } catch (_: Exception) { /* skip a failed source */ }
            }
            // Names are compared without their quality tag, so "NTV (720p)" and "NTV" both become
            // "ntv".
            val extraNames = EXTRA_BD.map { nameAndQuality(it.name).first }.toHashSet()
            // Only entries whose source is still "bd" are dropped; a remote entry relabelled by
            // x-cat keeps its place.
            val filteredRemote = remote.filterNot {
                it.source == "bd" && nameAndQuality(it.name).first in extraNames
            }
            // The embedded entries come first, so when a URL clashes with a remaining remote entry
            // the embedded one is kept.
            addUnique(EXTRA_BD + filteredRemote)
        }

        // Priority #3 — the safety net bundled inside the APK (works offline).
        if (all.size < 40) {
            // The count is checked again after tier 2, so the asset is used only when the network
            // tiers together yielded fewer than 40 channels.
            try { addUnique(parseM3u(loadAssetText(ctx, "channels.m3u"), "curated")) } catch (_: Exception) {}
        }
        // Priority #4 — custom playlists (a failing one is skipped)
        Prefs.customPlaylists(ctx).forEachIndexed { i, cp ->
            try { addUnique(parseM3u(fetchText(cp.url.trim()), Prefs.customSourceKey(i))) } catch (_: Exception) {}
        }
        // Quality filtering runs over the combined list, including the custom playlists, so
        // entries from different tiers compete whenever they share a source key and base name.
        val result = preferHighestQuality(all)
        // The cache stores the quality-filtered list from before the final merge step.
        if (all.isNotEmpty()) saveCache(ctx, result)
        if (result.isEmpty()) return result
        // If the merge throws, the unmerged list is returned instead of failing the whole load.
        return try { ToffeeLinks.merge(result) } catch (_: Exception) { result }
    }

    private fun extra(name: String, url: String, group: String, backup: String = ""): Channel =
        Channel(
            url = url, name = name, id = url, logo = "", group = group,
            source = "bd", backup = backup,
        )

    // --- quality preference helpers -----------------------------------------

    private val QUALITY_REGEX = Regex("""\((\d{3,4})p\)""")

    /**
     * Splits a title into a lowercase base name and a quality number: "NTV (1080p)" gives ("ntv",
     * 1080), while "NTV" gives ("ntv", 540). Only a 3- or 4-digit number followed by p inside
     * parentheses counts; every such tag is removed from the base and runs of whitespace are
     * collapsed.
     */
    private fun nameAndQuality(name: String): Pair<String, Int> {
        val match = QUALITY_REGEX.find(name)
        val quality = match?.groupValues?.get(1)?.toIntOrNull() ?: 540  // SD default
        val base = QUALITY_REGEX.replace(name, "").replace(Regex("\\s+"), " ").trim().lowercase()
        return base to quality
    }

    /**
     * Groups entries by source plus base name and keeps the highest-quality entry in each group,
     * and on equal quality the first one stays. Example: "NTV (720p)" followed by "NTV (1080p)"
     * under one source keeps only the 1080p entry, at its own input position, while the same two
     * names under two different sources both survive.
     */
    private fun preferHighestQuality(input: List<Channel>): List<Channel> {
        // Keep one entry per (source, base-name) with the highest quality number.
        val chosen = LinkedHashMap<String, Channel>()
        val chosenQuality = HashMap<String, Int>()
        for (ch in input) {
            val (base, q) = nameAndQuality(ch.name)
            val key = "${ch.source}|$base"
            val prevQ = chosenQuality[key]
            if (prevQ == null || q > prevQ) {
                chosen[key] = ch
                chosenQuality[key] = q
            }
        }
        // Keep only the chosen entries, in their original order.
        return input.filter { it in chosen.values.toSet() }
    }

    // --- offline cache -------------------------------------------------------
    private fun cacheFile(ctx: Context) = File(ctx.filesDir, "channels.json")

    /**
     * Stores every field under a short key that loadCache reads back; any error is swallowed, so a
     * failed write never changes what fetchAll returns.
     */
    private fun saveCache(ctx: Context, channels: List<Channel>) {
        try {
            val arr = JSONArray()
            channels.forEach {
                arr.put(JSONObject().put("n", it.name).put("u", it.url).put("l", it.logo)
                    .put("g", it.group).put("s", it.source).put("b", it.backup)
                    .put("x", JSONArray(it.extraBackups)).put("ll", JSONArray(it.linkLabels))
                    .put("rf", it.referer).put("og", it.origin).put("ck", it.cookie)
                    .put("ckl", JSONArray(it.linkCookies)))
            }
            cacheFile(ctx).writeText(arr.toString())
        } catch (_: Exception) { }
    }

    /**
     * Returns null when the file is missing, when it holds an empty array, or on any error, such
     * as an entry lacking "u" or "n", so one bad entry discards the whole cache. Backup links drop
     * blanks, while labels and per-link cookies keep them so their positions still line up with
     * the links.
     */
    fun loadCache(ctx: Context): List<Channel>? {
        val f = cacheFile(ctx)
        if (!f.exists()) return null
        return try {
            fun strings(obj: JSONObject, name: String, keepBlank: Boolean): List<String> {
                val arr = obj.optJSONArray(name) ?: return emptyList()
                return (0 until arr.length()).map { arr.optString(it) }
                    .let { if (keepBlank) it else it.filter { value -> value.isNotBlank() } }
            }
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val backupArr = o.optJSONArray("x")
                val extras = if (backupArr == null) emptyList()
                    else (0 until backupArr.length()).map { j -> backupArr.optString(j) }.filter { it.isNotBlank() }
                val linkArr = o.optJSONArray("ll")
                val labels = if (linkArr == null) emptyList()
                    else (0 until linkArr.length()).map { j -> linkArr.optString(j) }
                Channel(
                    url = o.getString("u"), name = o.getString("n"), id = o.getString("u"),
                    logo = o.optString("l"), group = o.optString("g"),
                    source = o.optString("s"), backup = o.optString("b"),
                    extraBackups = extras, linkLabels = labels,
                    referer = o.optString("rf"), origin = o.optString("og"),
                    cookie = o.optString("ck"),
                    linkCookies = strings(o, "ckl", true),
                )
            }.let { if (it.isEmpty()) null else it }
        } catch (_: Exception) { null }
    }

}
