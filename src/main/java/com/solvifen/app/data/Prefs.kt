package com.solvifen.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Prefs {
    private const val FILE = "solvifen"
    private const val KEY_FAVS = "favorites"
    private const val KEY_CUSTOM_URL = "custom_url"
    private const val KEY_CUSTOM_PLAYLISTS = "custom_playlists"

    const val MAX_CUSTOM_PLAYLISTS = 3

    // Source key for a custom playlist slot (0..MAX-1). "custom1" is the first one.
    fun customSourceKey(index: Int) = "custom${index + 1}"
    private const val KEY_LAST_CHANNEL = "last_channel_id"
    private const val KEY_SCREEN_FILL = "screen_fill"
    private const val KEY_SCREEN_MODE = "screen_mode"   // 0 = Fit, 1 = Stretch, 2 = Crop (= old fill)
    private const val KEY_QUALITY_MODE = "quality_mode"
    private const val KEY_LINK_IDX_PREFIX = "link_idx_"
    private const val KEY_PORTRAIT_MODE = "portrait_mode"
    private const val KEY_HIDDEN = "hidden_channels"

    // User-customised channel ordering, one saved list of channel ids per rail.
    // Applied on top of the loaded playlist order; ids not in the saved list keep
    // their relative position at the end, and saved ids no longer present are ignored.
    private const val KEY_ORDER_ALL = "order_all"
    private const val KEY_ORDER_FAV = "order_fav"
    // Bumped on every reorder or reset so callers can tell cached lists are stale.
    private const val KEY_ORDER_VERSION = "order_version"

    const val QUALITY_AUTO = 0
    const val QUALITY_LOW = 1
    const val QUALITY_MEDIUM = 2
    const val QUALITY_HIGH = 3

    fun qualityMode(ctx: Context): Int =
        try { ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_QUALITY_MODE, QUALITY_AUTO) }
        catch (_: Exception) { QUALITY_AUTO }

    fun setQualityMode(ctx: Context, mode: Int) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(KEY_QUALITY_MODE, mode).apply()
    }

    // Favorites persisted as a set of channel ids.
    fun favorites(ctx: Context): MutableSet<String> =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getStringSet(KEY_FAVS, emptySet())?.toHashSet() ?: hashSetOf()

    fun isFavorite(ctx: Context, id: String): Boolean = favorites(ctx).contains(id)

    // Returns true if the channel is now a favorite, false if it was removed.
    fun toggleFavorite(ctx: Context, id: String): Boolean {
        val prefs = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val set = favorites(ctx)
        val nowFav: Boolean
        if (set.contains(id)) { set.remove(id); nowFav = false }
        else { set.add(id); nowFav = true }
        prefs.edit().putStringSet(KEY_FAVS, set).apply()
        return nowFav
    }

    // Remove a favorite; writes only when it was actually present.
    fun removeFavorite(ctx: Context, id: String) {
        val set = favorites(ctx)
        if (set.remove(id)) {
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit().putStringSet(KEY_FAVS, set).apply()
        }
    }

    // ===== Hidden channels ------------------------------------------------------------
    // Hidden channels are stored by channel name and matched case-insensitively,
    // until the user clears them.
    fun hiddenChannels(ctx: Context): MutableSet<String> =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getStringSet(KEY_HIDDEN, emptySet())?.toHashSet() ?: hashSetOf()

    fun isHidden(ctx: Context, channelName: String): Boolean =
        hiddenChannels(ctx).any { it.equals(channelName, ignoreCase = true) }

    fun hideChannel(ctx: Context, channelName: String) {
        if (channelName.isBlank()) return
        val set = hiddenChannels(ctx)
        if (set.any { it.equals(channelName, ignoreCase = true) }) return
        set.add(channelName)
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_HIDDEN, set).apply()
    }

    fun unhideChannel(ctx: Context, channelName: String) {
        val set = hiddenChannels(ctx)
        if (set.removeAll { it.equals(channelName, ignoreCase = true) }) {
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit().putStringSet(KEY_HIDDEN, set).apply()
        }
    }

    fun clearHidden(ctx: Context) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().remove(KEY_HIDDEN).apply()
    }

    // ===== Custom channel order -------------------------------------------------------
    // Saved ordering for a rail: "Favorites", or any other name for All. Returns the ordered
    // list of channel ids, or empty when nothing was saved for that rail (keep playlist order).
    fun customOrder(ctx: Context, rail: String): List<String> {
        val key = if (rail == "Favorites") KEY_ORDER_FAV else KEY_ORDER_ALL
        val raw = try {
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, "").orEmpty()
        } catch (_: Exception) { "" }
        return raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    }

    // Replace the saved ordering for a rail and bump the version.
    fun setCustomOrder(ctx: Context, rail: String, ids: List<String>) {
        val key = if (rail == "Favorites") KEY_ORDER_FAV else KEY_ORDER_ALL
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(key, ids.joinToString("\n")).apply()
        bumpOrderVersion(ctx)
    }

    // Forget every custom ordering and bump the version.
    fun clearCustomOrders(ctx: Context) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .remove(KEY_ORDER_ALL).remove(KEY_ORDER_FAV).apply()
        bumpOrderVersion(ctx)
    }

    // Counter that changes whenever any rail ordering is written or cleared.
    fun orderVersion(ctx: Context): Long =
        try { ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(KEY_ORDER_VERSION, 0L) }
        catch (_: Exception) { 0L }

    private fun bumpOrderVersion(ctx: Context) {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        p.edit().putLong(KEY_ORDER_VERSION, orderVersion(ctx) + 1).apply()
    }

    // Reorder a playlist-ordered channel list to match [savedIds]. Ids in the
    // saved list that still exist come first (in that order); any channel not in
    // the saved list keeps its original relative order and lands after them.
    // Saved ids that no longer match a channel are skipped.
    fun applyChannelOrder(list: List<Channel>, savedIds: List<String>): List<Channel> {
        if (savedIds.isEmpty() || list.size < 2) return list
        val byId = HashMap<String, Channel>(list.size)
        for (c in list) if (!byId.containsKey(c.id)) byId[c.id] = c
        val out = ArrayList<Channel>(list.size)
        val used = HashSet<String>()
        for (id in savedIds) {
            val c = byId[id] ?: continue
            if (used.add(c.id)) out.add(c)
        }
        for (c in list) if (used.add(c.id)) out.add(c)
        return out
    }

    // ===== Custom playlists -----------------------------------------------------------
    // Up to MAX_CUSTOM_PLAYLISTS user-added playlist URLs, each with a name.
    // "My List" is the default name.

    // The user's playlists. On the first call this also migrates a legacy
    // KEY_CUSTOM_URL entry to slot 0, naming it "My List".
    fun customPlaylists(ctx: Context): List<CustomPlaylist> {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        var json: String? = null
        try { json = p.getString(KEY_CUSTOM_PLAYLISTS, null) } catch (_: Exception) {}
        if (json != null) return parseCustomPlaylists(json)
        // Not migrated yet: fold the legacy single URL into the list.
        var legacy: String? = null
        try { legacy = p.getString(KEY_CUSTOM_URL, null) } catch (_: Exception) {}
        val migrated = if (!legacy.isNullOrBlank()) listOf(CustomPlaylist("My List", legacy.trim())) else emptyList()
        setCustomPlaylists(ctx, migrated)   // stamps the KEY_CUSTOM_PLAYLISTS marker
        if (legacy != null) try { p.edit().remove(KEY_CUSTOM_URL).apply() } catch (_: Exception) {}
        return migrated
    }

    // Persist the list (capped to MAX), skipping entries with a blank URL.
    fun setCustomPlaylists(ctx: Context, playlists: List<CustomPlaylist>) {
        try {
            val arr = JSONArray()
            for (pl in playlists.take(MAX_CUSTOM_PLAYLISTS)) {
                if (pl.url.isBlank()) continue
                arr.put(JSONObject().put("name", pl.name).put("url", pl.url))
            }
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit().putString(KEY_CUSTOM_PLAYLISTS, arr.toString()).apply()
        } catch (_: Exception) { /* leave prefs untouched on failure */ }
    }

    private fun parseCustomPlaylists(json: String): List<CustomPlaylist> = try {
        val arr = JSONArray(json)
        val out = ArrayList<CustomPlaylist>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val u = o.optString("url").trim()
            if (u.isEmpty()) continue
            val n = o.optString("name").trim()
            out.add(CustomPlaylist(if (n.isEmpty()) "My List" else n, u))
            if (out.size >= MAX_CUSTOM_PLAYLISTS) break
        }
        out
    } catch (_: Exception) { emptyList() }

    // Display name for a custom source key ("custom1" -> name). Null when the key
    // isn't a known custom slot.
    fun customPlaylistName(ctx: Context, sourceKey: String): String? =
        sourceKey.removePrefix("custom").toIntOrNull()?.let { customPlaylists(ctx).getOrNull(it - 1)?.name }

    // ===== Update prompt throttle ========================================================
    private const val KEY_UPD_DISMISS_CODE = "upd_dismiss_code"
    private const val KEY_UPD_DISMISS_TIME = "upd_dismiss_time"

    fun updateDismissed(ctx: Context): Pair<Long, Long> {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val code = try { p.getLong(KEY_UPD_DISMISS_CODE, -1L) } catch (_: Exception) { -1L }
        val time = try { p.getLong(KEY_UPD_DISMISS_TIME, 0L) } catch (_: Exception) { 0L }
        return code to time
    }

    fun setUpdateDismissed(ctx: Context, versionCode: Long) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putLong(KEY_UPD_DISMISS_CODE, versionCode)
            .putLong(KEY_UPD_DISMISS_TIME, System.currentTimeMillis())
            .apply()
    }

    // Id of an in-flight update download; -1 when none is recorded.
    private const val KEY_UPD_DOWNLOAD_ID = "upd_download_id"

    fun updateDownloadId(ctx: Context): Long = try {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(KEY_UPD_DOWNLOAD_ID, -1L)
    } catch (_: Exception) { -1L }

    fun setUpdateDownloadId(ctx: Context, id: Long) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putLong(KEY_UPD_DOWNLOAD_ID, id).apply()
    }

    // The channel id of the most-recently-watched channel.
    fun lastChannelId(ctx: Context): String? =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_LAST_CHANNEL, null)

    fun setLastChannelId(ctx: Context, id: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_LAST_CHANNEL, id).apply()
    }

    // Legacy boolean (true = Crop), default false (= "Fit"). Kept for the migration
    // default; screenMode() seeds itself from this when screen_mode is absent.
    fun screenFill(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_SCREEN_FILL, false)

    fun setScreenFill(ctx: Context, fill: Boolean) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_SCREEN_FILL, fill).apply()
    }

    // Aspect-ratio mode: SCREEN_FIT (0), SCREEN_STRETCH (1) or SCREEN_CROP (2).
    // Defaults to Fit. On first read, seed it from the old Boolean (true -> Crop).
    const val SCREEN_FIT = 0
    const val SCREEN_STRETCH = 1
    const val SCREEN_CROP = 2

    fun screenMode(ctx: Context): Int = try {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        if (p.contains(KEY_SCREEN_MODE)) p.getInt(KEY_SCREEN_MODE, SCREEN_FIT)
        else {
            val seeded = if (p.getBoolean(KEY_SCREEN_FILL, false)) SCREEN_CROP else SCREEN_FIT
            p.edit().putInt(KEY_SCREEN_MODE, seeded).apply()
            seeded
        }
    } catch (_: Exception) { SCREEN_FIT }

    fun setScreenMode(ctx: Context, mode: Int) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(KEY_SCREEN_MODE, mode).apply()
    }

    // Portrait-video mode. Default off.
    fun portraitMode(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_PORTRAIT_MODE, false)

    fun setPortraitMode(ctx: Context, portrait: Boolean) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_PORTRAIT_MODE, portrait).apply()
    }

    // Per-channel remembered stream link index.
    fun linkIndex(ctx: Context, channelName: String): Int =
        try { ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_LINK_IDX_PREFIX + channelName, 0) }
        catch (_: Exception) { 0 }

    fun setLinkIndex(ctx: Context, channelName: String, index: Int) {
        if (channelName.isBlank()) return
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(KEY_LINK_IDX_PREFIX + channelName, index).apply()
    }

    // ===== Per-link connection speed ================================================
    // For each channel, an exponential moving average of how long each link took to
    // start playing (lower ms = faster), stored under KEY_SPD_PREFIX + channel name.
    // The set of channels that have any data lives under KEY_SPD_CHANNELS so the
    // number kept can be capped without scanning every key.
    private const val KEY_SPD_PREFIX = "link_spd_"
    private const val KEY_SPD_CHANNELS = "spd_channels"
    private const val MAX_SPD_CHANNELS = 600
    private const val SPD_EMA_ALPHA = 0.4   // weight of the new sample vs history
    // Samples longer than this are dropped by recordLinkSpeed.
    const val SPD_SAMPLE_CAP_MS = 30_000L

    fun linkSpeeds(ctx: Context, channelName: String): Map<Int, Long> {
        return try {
            val enc = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString(KEY_SPD_PREFIX + channelName, null) ?: return emptyMap()
            val out = HashMap<Int, Long>()
            enc.split(',').forEach { pair ->
                val parts = pair.split(':')
                if (parts.size != 2) return@forEach
                val k = parts[0].toIntOrNull() ?: return@forEach
                val v = parts[1].toLongOrNull() ?: return@forEach
                if (k >= 0 && v > 0) out[k] = v
            }
            out
        } catch (_: Exception) { emptyMap() }
    }

    // Fold one observation (ms to first frame after switching to [index]) into the
    // running average for that channel, and track the channel in the capped set.
    fun recordLinkSpeed(ctx: Context, channelName: String, index: Int, sampleMs: Long) {
        if (channelName.isBlank() || index < 0 || sampleMs <= 0) return
        // Ignore too-long samples so one bad open can't lock in a wrong rank.
        if (sampleMs > SPD_SAMPLE_CAP_MS) return
        try {
            val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            val map = HashMap(linkSpeeds(ctx, channelName))
            val old = map[index]
            map[index] = if (old == null) sampleMs
                         else old + (SPD_EMA_ALPHA * (sampleMs - old)).toLong()
            val ed = p.edit()
            ed.putString(KEY_SPD_PREFIX + channelName,
                map.entries.sortedBy { it.key }.joinToString(",") { "${it.key}:${it.value}" })
            // Track this channel; when over the cap, drop other channels' data.
            val channels = HashSet(p.getStringSet(KEY_SPD_CHANNELS, emptySet()) ?: emptySet())
            if (channels.add(channelName)) {
                var excess = channels.size - MAX_SPD_CHANNELS
                if (excess > 0) {
                    val it = channels.iterator()
                    while (excess > 0 && it.hasNext()) {
                        val victim = it.next()
                        if (victim == channelName) continue
                        it.remove()
                        ed.remove(KEY_SPD_PREFIX + victim)
                        excess--
                    }
                }
                ed.putStringSet(KEY_SPD_CHANNELS, channels)
            }
            ed.apply()
        } catch (_: Exception) { /* best effort */ }
    }

    // ===== Notice popup throttle =========================================================
    // Id of the last notice already shown to the user.
    private const val KEY_NOTICE_SEEN_ID = "notice_seen_id"
    fun noticeSeenId(ctx: Context): Long = try {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(KEY_NOTICE_SEEN_ID, 0L)
    } catch (_: Exception) { 0L }
    fun setNoticeSeenId(ctx: Context, id: Long) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putLong(KEY_NOTICE_SEEN_ID, id).apply()
    }

    // Last time (System.currentTimeMillis) the notice was checked.
    private const val KEY_NOTICE_LAST_CHECK = "notice_last_check"
    fun noticeLastCheck(ctx: Context): Long = try {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(KEY_NOTICE_LAST_CHECK, 0L)
    } catch (_: Exception) { 0L }
    fun setNoticeLastCheck(ctx: Context, timeMs: Long) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putLong(KEY_NOTICE_LAST_CHECK, timeMs).apply()
    }

    // Whether the one-time notification permission prompt was already asked.
    private const val KEY_NOTICE_PERM_ASKED = "notice_perm_asked"
    fun noticePermAsked(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_NOTICE_PERM_ASKED, false)
    fun setNoticePermAsked(ctx: Context) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_NOTICE_PERM_ASKED, true).apply()
    }

    // ===== In-app promo banner ===========================================================
    // Cached ad config: enabled flag, image and target URL.
    private const val KEY_AD_ENABLED = "ad_enabled"
    private const val KEY_AD_IMAGE = "ad_image"
    private const val KEY_AD_URL = "ad_url"
    fun adEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_AD_ENABLED, false)
    fun adImage(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_AD_IMAGE, "") ?: ""
    fun adUrl(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_AD_URL, "") ?: ""
    fun setAdConfig(ctx: Context, enabled: Boolean, image: String, url: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_AD_ENABLED, enabled)
            .putString(KEY_AD_IMAGE, image)
            .putString(KEY_AD_URL, url)
            .apply()
    }

    // ===== Telegram popup ================================================================
    // Once set, the Telegram popup is turned off for good.
    private const val KEY_TELEGRAM_POPUP_OFF = "telegram_popup_off"
    fun telegramPopupOff(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_TELEGRAM_POPUP_OFF, false)
    fun setTelegramPopupOff(ctx: Context) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_TELEGRAM_POPUP_OFF, true).apply()
    }
}
