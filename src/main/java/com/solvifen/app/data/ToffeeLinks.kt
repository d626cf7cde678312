package com.solvifen.app.data

import java.net.HttpURLConnection
import java.net.URL

/**
 * Augments the generic playlist with Toffee Live links taken from two M3U playlists.
 * Links whose CDN slug maps to an existing channel are injected into that channel;
 * slugs listed in [NEW_CHANNELS] are added as brand-new channels.
 *
 * Any failure leaves the generic result untouched. A slug missing from the playlist
 * is simply skipped.
 */
object ToffeeLinks {

    private const val TOFFEE_URL =
        "https://playlists.example/toffee_playlist.m3u"
    private const val COMBINED_URL =
        "https://playlists.example/combined_playlist.m3u"
    private const val MAX_BYTES = 1_048_576
    private const val BROWSER_UA =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/120.0.0.0 Mobile Safari/537.36"

    // CDN slug -> existing channel it augments, with the label shown for the link.
    // `primary` puts the link ahead of the channel's current first link.
    private data class SlugTarget(
        val channelName: String,
        val label: String,
        val primary: Boolean = false,
    )

    // Listed in the intended link order.
    private val SLUGS: List<Pair<String, SlugTarget>> = listOf(
        "sony_sports_1_hd" to SlugTarget("Sony Sports Ten 1", "HD"),
        "sony_sports_2_hd" to SlugTarget("Sony Sports Ten 2", "HD"),
        "sony_sports_5_hd" to SlugTarget("Sony Sports Ten 5", "HD"),
        "ten_cricket" to SlugTarget("Sony Ten Cricket", ""),
        "sonysab_hd" to SlugTarget("Sony SAB", "HD"),
        "sonyyay" to SlugTarget("Sony Yay", ""),
        "sony_max" to SlugTarget("Sony Max", ""),
        "sony_max_hd" to SlugTarget("Sony Max HD", "HD"),
        "sonymax_2" to SlugTarget("Sony Max 2", ""),
        "sonypix_hd" to SlugTarget("Sony Pix", "HD"),
        "sonyaath" to SlugTarget("Sony Aath", ""),
        "sonybbc_earth_hd" to SlugTarget("BBC Earth", "HD"),
        "sonyentertainmnt_hd" to SlugTarget("Sony Entertainment Television", "HD"),
        "sony_entertainment" to SlugTarget("Sony Entertainment Television", ""),
        "somoy_tv" to SlugTarget("Somoy TV", ""),
        "zee_bangla" to SlugTarget("Zee Bangla", ""),
        "n_tv" to SlugTarget("NTV", ""),
        "channel_i" to SlugTarget("Channel i", ""),
        "channels_news_asia" to SlugTarget("CNA", ""),
        "jamuna_tv" to SlugTarget("Jamuna TV", ""),
        "ekattor_tv" to SlugTarget("Ekattor TV", ""),
        "ekhon_tv" to SlugTarget("Ekhon TV", ""),
        "desh_tv" to SlugTarget("Desh TV", ""),
        "asian_tv" to SlugTarget("Asian TV", ""),
        "bangla_tv" to SlugTarget("Bangla TV", ""),
        "anandatv" to SlugTarget("Ananda TV", ""),
        "bijoytv" to SlugTarget("Bijoy TV", ""),
        "mohona_tv" to SlugTarget("Mohona TV", ""),
        "nexus_tv" to SlugTarget("Nexus TV", ""),
        "globaltv" to SlugTarget("Global TV", ""),
        "independent_tv" to SlugTarget("Independent TV", ""),
        "channel_s_tv" to SlugTarget("Channel S", ""),
        "islamic_tv" to SlugTarget("Islamic TV", ""),
        "rajdhani_tv" to SlugTarget("Rajdhani TV", ""),
        "movie_bangla" to SlugTarget("Movie Bangla", ""),
        "trt_world" to SlugTarget("TRT World", ""),
        "dw_tv" to SlugTarget("DW", ""),
        "france_24" to SlugTarget("France 24 English", ""),
        "cnn" to SlugTarget("CNN International", ""),
        "cgtn" to SlugTarget("CGTN", ""),
        "b4u_movies" to SlugTarget("B4U Movies", ""),
        "b4u_music" to SlugTarget("B4U Music", ""),
        "zee_tv_hd" to SlugTarget("Zee TV", "HD"),
        "zee_cinema_hd" to SlugTarget("Zee Cinema", "HD"),
        "and_tv_hd" to SlugTarget("&TV", "HD"),
        "hum_tv" to SlugTarget("Hum TV", ""),
        "hum_masala" to SlugTarget("Hum Masala", ""),
        "hum_sitaray" to SlugTarget("Hum Sitaray", ""),
        "discovery_hd" to SlugTarget("Discovery", "HD"),
        "discovery_sd" to SlugTarget("Discovery", ""),
        "discovery_kids" to SlugTarget("Discovery Kids", ""),
        "discovery_science" to SlugTarget("Discovery Science", ""),
        "discovery_turbo" to SlugTarget("Discovery Turbo", ""),
        "discovary_investigation_hd" to SlugTarget("Investigation Discovery", "HD"),
        "animal_planet_hd" to SlugTarget("Animal Planet", "HD"),
        "animal_planet_sd" to SlugTarget("Animal Planet", ""),
        "tlc_hd" to SlugTarget("TLC", "HD"),
        "tlc_sd" to SlugTarget("TLC", ""),
        "pogo_sd" to SlugTarget("Pogo", ""),
        "cartoon_network_sd" to SlugTarget("Cartoon Network", "", primary = true),
        "cartoon_network_hd" to SlugTarget("Cartoon Network HD", "HD", primary = true),
    )

    /**
     * Slug -> target for lookup. The list order is kept separately in SLUG_ORDER for sorting.
     */
    private val SLUG_MAP = SLUGS.toMap()
    private val SLUG_ORDER = SLUGS.mapIndexed { i, (slug, _) -> slug to i }.toMap()
    private val SLUG_REGEX = Regex("/cdn/live/([a-z0-9_]+)/")
    // Slugs that are never injected or added.
    private val EXCLUDED_SLUGS = setOf("fifa_world_cup")

    // Slugs added as a new channel (not present in the generic playlist). Keyed by CDN
    // slug; display name, group, source and link label are pinned here.
    private data class NewSpec(
        val name: String,
        val group: String,
        val source: String,
        val label: String,
    )

    private val NEW_CHANNELS: List<Pair<String, NewSpec>> = listOf(
        "zee_action" to NewSpec("Zee Action", "Movies", "in", ""),
        "zee_cafe_hd" to NewSpec("Zee Cafe", "Entertainment", "in", "HD"),
        "zee_anmol" to NewSpec("Zee Anmol", "Entertainment", "in", ""),
        "zee_bollywood" to NewSpec("Zee Bollywood", "Movies", "in", ""),
        "zee_bangla_cinema" to NewSpec("Zee Bangla Cinema", "Movies", "in", ""),
        "andpicture_hd" to NewSpec("& Pictures HD", "Movies", "in", "HD"),
        "zing_sd" to NewSpec("Zing", "Music", "in", ""),
        "euro_sports_hd" to NewSpec("Eurosport HD", "Sports", "sports", "HD"),
        "toffee_movie" to NewSpec("Toffee Movies", "Movies", "in", ""),
        "toffee_drama" to NewSpec("Toffee TV", "Bangladesh", "bd", ""),
        "russia_today" to NewSpec("Russia Today", "News", "int", ""),
        "saudi_quran" to NewSpec("Saudi Quran", "Devotional", "in", ""),
        "saudi_sunnah" to NewSpec("Saudi Sunnah", "Devotional", "in", ""),
    )

    private val NEW_MAP = NEW_CHANNELS.toMap()
    private val NEW_ORDER = NEW_CHANNELS.mapIndexed { i, (slug, _) -> slug to i }.toMap()

    private data class Injected(
        val url: String,
        val label: String,
        val order: Int,
        // Placed before the channel's existing first link.
        val primary: Boolean = false,
    )

    /**
     * Volatile so that writes from one thread are visible to calls on another.
     */
    @Volatile
    private var lastToffeeFetchMs = 0L

    /** Injected Toffee URL -> (channel name, slug) registry from the last fetch. */
    @Volatile
    private var toffeeRegistry: Map<String, Pair<String, String>> = emptyMap()

    private data class Parsed(
        val injected: Map<String, List<Injected>>,
        val newChannels: List<Channel>,
    )

    /**
     * Monotonic milliseconds, unaffected by wall-clock changes. Only differences between two
     * readings mean anything.
     */
    private fun nowMs(): Long = System.nanoTime() / 1_000_000L

    /**
     * Any exception yields null, including the IOException that reading the body throws on HTTP
     * error statuses.
     */
    private fun fetchText(urlStr: String): String? = try {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 8_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", BROWSER_UA)
        }
        try {
            conn.inputStream.use { st ->
                val buf = ByteArray(MAX_BYTES)
                var total = 0
                // Stops at MAX_BYTES (1 MiB), so longer playlists are cut off. Entries past the cut
                // are lost, and a split UTF-8 character at the end decodes as a replacement character.
                while (total < MAX_BYTES) {
                    val n = st.read(buf, total, MAX_BYTES - total)
                    if (n < 0) break
                    total += n
                }
                String(buf, 0, total, Charsets.UTF_8)
            }
        } finally {
            conn.disconnect()
        }
    } catch (_: Exception) {
        null
    }

    /** (name, logo, URL) triples from an M3U body, or null if it isn't an M3U body. */
    private fun parseEntries(text: String): List<Triple<String, String, String>>? {
        // A leading BOM and whitespace are skipped before the header check. A body without
        // `#EXTM3U`, such as an HTML error page, gives null rather than an empty list.
        if (!text.trimStart('\uFEFF', ' ', '\t', '\r', '\n').startsWith("#EXTM3U")) return null
        val out = ArrayList<Triple<String, String, String>>()
        var pendingName: String? = null
        var pendingLogo = ""
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF") -> {
                    // The name is whatever follows the last comma, so a name containing a comma
                    // keeps only its final part.
                    pendingName = line.substringAfterLast(',').trim()
                    pendingLogo = Regex("tvg-logo=\"([^\"]*)\"").find(line)?.groupValues?.get(1).orEmpty()
                }
                line.isEmpty() || line.startsWith("#") -> Unit
                else -> pendingName?.let {
                    out.add(Triple(it, pendingLogo, line))
                    pendingName = null
                }
            }
        }
        return out
    }

    /** Full collect: injected links for merge entries + brand-new channels. */
    private fun collect(): Parsed {
        val seen = LinkedHashMap<String, MutableList<Injected>>()
        val mergeNew = ArrayList<Pair<Int, Channel>>() // (sortOrder, channel)

        fetchText(TOFFEE_URL)?.let { text ->
            lastToffeeFetchMs = nowMs()
            parseEntries(text)?.let { entries ->
                val registry = HashMap<String, Pair<String, String>>()
                entries.forEach { (_, logo, url) ->
                    if (!url.contains("toffeelive.com")) return@forEach
                    // The slug must be lowercase letters, digits or underscores between
                    // `/cdn/live/` and the next slash. Otherwise the entry is skipped.
                    val slug = SLUG_REGEX.find(url)?.groupValues?.get(1) ?: return@forEach
                    if (slug in EXCLUDED_SLUGS) return@forEach
                    // Brand-new channel not present in the generic playlist.
                    NEW_MAP[slug]?.let { spec ->
                        registry[url] = spec.name to slug
                        val order = NEW_ORDER[slug] ?: Int.MAX_VALUE
                        mergeNew.add(
                            order to Channel(
                                id = url,
                                name = spec.name,
                                url = url,
                                logo = logo,
                                group = spec.group,
                                source = spec.source,
                                linkLabels = if (spec.label.isEmpty()) emptyList() else listOf(spec.label),
                            ),
                        )
                        // A slug in both NEW_CHANNELS and SLUGS becomes a new channel and is never
                        // injected.
                        return@forEach
                    }
                    // Merge into an existing channel by slug.
                    SLUG_MAP[slug]?.let { target ->
                        registry[url] = target.channelName to slug
                        addInjected(
                            seen, target.channelName, url, target.label,
                            SLUG_ORDER[slug] ?: Int.MAX_VALUE, target.primary,
                        )
                    }
                }
                // The registry is replaced only when the Toffee body parses as M3U. A failed fetch
                // keeps the previous URLs refetchable.
                toffeeRegistry = registry
            }
        }

        // Extra links from the combined playlist, matched by entry name.
        fetchText(COMBINED_URL)?.let { text ->
            parseEntries(text)?.forEach { (name, _, url) ->
                COMBINED_NAMES[name]?.let { target ->
                    addInjected(seen, target, url, "", COMBINED_ORDER)
                }
            }
        }

        // sortedBy is stable, so links with equal order keep their arrival order.
        val injected = seen.mapValues { (_, v) -> v.sortedBy { it.order } }
        val newChannels = mergeNew.sortedBy { it.first }.map { it.second }
        return Parsed(injected, newChannels)
    }

    private fun addInjected(
        seen: LinkedHashMap<String, MutableList<Injected>>,
        channelName: String,
        url: String,
        label: String,
        order: Int,
        primary: Boolean = false,
    ) {
        val arr = seen.getOrPut(channelName) { ArrayList() }
        // Per channel, a repeated URL is ignored. The first occurrence keeps its label, order and
        // primary flag.
        if (arr.none { it.url == url }) arr.add(Injected(url, label, order, primary))
    }

    /**
     * Merge fresh links into [channels] (injection for existing channels, plus
     * brand-new entries appended at the end). Any failure or empty result returns
     * [channels] unchanged.
     */
    fun merge(channels: List<Channel>): List<Channel> {
        // Returns before any network access when there is nothing to merge into.
        if (channels.isEmpty()) return channels
        val parsed = try { collect() } catch (_: Exception) { return channels }
        if (parsed.injected.isEmpty() && parsed.newChannels.isEmpty()) return channels

        val out = channels.map { ch ->
            val add = parsed.injected[ch.name] ?: return@map ch
            inject(ch, add)
        }
        if (parsed.newChannels.isEmpty()) return out

        // Dedup new entries against what's already there (name or URL collision).
        val existingNames = out.mapTo(HashSet()) { it.name.lowercase() }
        // Collects every link of every channel, so a new channel is dropped if its URL is any
        // existing backup.
        val existingUrls = HashSet<String>().also { s -> out.forEach { s.addAll(it.links()) } }
        val fresh = ArrayList<Channel>()
        for (nc in parsed.newChannels) {
            val nameKey = nc.name.lowercase()
            if (nameKey in existingNames || nc.url in existingUrls) continue
            // Also dedups new channels among themselves: two playlist entries for one slug share a
            // name, so only the first survives.
            existingNames.add(nameKey); existingUrls.add(nc.url)
            fresh.add(nc)
        }
        return if (fresh.isEmpty()) out else out + fresh
    }

    /**
     * If [failedUrl] is a registered Toffee Live URL, refetch the playlist and return a
     * different URL for the same slug. Returns null if it can't help (not registered, refetch
     * failed, slug missing, or the same URL came back). Rate-limited to once per minute.
     */
    fun refetchFreshUrl(failedUrl: String): String? {
        val (name, slug) = toffeeRegistry[failedUrl] ?: return null
        val now = nowMs()
        // Refetches at most once per 60,000 ms. The timestamp is set only when a fetch returns a
        // body, so a failed fetch does not use up the window.
        if (now - lastToffeeFetchMs < 60_000) return null
        val text = fetchText(TOFFEE_URL) ?: return null
        // Stores the time taken before the fetch, so the next window is measured from the start of
        // this request.
        lastToffeeFetchMs = now
        val entries = parseEntries(text) ?: return null
        for ((_, _, url) in entries) {
            if (!url.contains("toffeelive.com")) continue
            if (SLUG_REGEX.find(url)?.groupValues?.get(1) != slug) continue
            // Only the first entry with this slug is checked. If it is the failed URL, later
            // entries with the same slug are not tried.
            if (url == failedUrl) return null // same URL came back — nothing new to try
            // Copy-on-write: the volatile map is swapped whole and never mutated in place, so
            // concurrent readers see either the old registry or the new one.
            val next = HashMap(toffeeRegistry)
            next.remove(failedUrl)
            next[url] = name to slug
            toffeeRegistry = next
            return url
        }
        return null
    }

    /** True if [url] is a Toffee Live URL registered by the last fetch. */
    fun isInjectedUrl(url: String): Boolean = toffeeRegistry.containsKey(url)

    /**
     * Build the link order for one channel: primary injected links first, then the channel's
     * current first link, then the other injected links, then the channel's remaining links,
     * capped at six links.
     */
    private fun inject(ch: Channel, add: List<Injected>): Channel {
        val existing = ch.links()
        // A channel with no links is left as is; there is no first link to anchor the order.
        if (existing.isEmpty()) return ch
        val toAdd = add.filter { inj -> existing.none { it == inj.url } }
        if (toAdd.isEmpty()) return ch

        // Example: existing [a, b, c], primary P, others X and Y give P, a, X, Y, b, c.
        val pairs = ArrayList<Pair<String, String>>(existing.size + toAdd.size)
        toAdd.filter { it.primary }.forEach { pairs.add(it.url to it.label) }   // primary links lead
        pairs.add(existing[0] to (ch.linkLabels.getOrElse(0) { "" }))           // original first link
        toAdd.filterNot { it.primary }.forEach { pairs.add(it.url to it.label) } // other injected links
        for (i in 1 until existing.size) pairs.add(existing[i] to (ch.linkLabels.getOrElse(i) { "" }))

        // Caps the list at six links. With many injected links, the channel's own later links are
        // the first to be cut.
        val take = pairs.take(6)
        val newUrls = take.map { it.first }
        // Skips the copy when injection changed nothing, e.g. every new link was cut by the cap.
        if (newUrls == existing) return ch
        // Trailing empty labels are dropped, so the label list may be shorter than the URL list.
        val newLabels = take.map { it.second }.dropLastWhile { it.isEmpty() }
        return ch.copy(
            url = newUrls[0],
            backup = newUrls.getOrElse(1) { "" },
            extraBackups = newUrls.drop(2),
            linkLabels = newLabels,
        )
    }

    /**
     * Greater than every SLUGS index (0 to 60), so combined-playlist links sort after all Toffee
     * links.
     */
    private const val COMBINED_ORDER = 1000
    // Combined-playlist entry name -> existing channel name it augments.
    private val COMBINED_NAMES: Map<String, String> = mapOf(
        "RTV" to "RTV",
        "Asian TV" to "Asian TV",
        "Bangla Vision" to "Bangla Vision",
        "Enter 10 Bangla" to "Enterr 10 Bangla",
        "Dios Te Ve Kids" to "Dios Te Ve Kids",
        "FIFA+" to "FIFA+",
    )
}
