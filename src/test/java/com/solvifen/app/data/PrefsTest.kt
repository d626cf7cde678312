/*
 * Robolectric tests of Prefs. They cover saved channel orders and how applyChannelOrder uses them,
 * and the storage of custom playlists. They also cover link-speed averaging, which makes
 * PlayerHolder start on the fastest link, and a channel named like a setting keeping its speeds
 * apart. releasePlayer runs after each test because one test starts playback.
 */
package com.solvifen.app.data

import com.solvifen.app.player.PlayerHolder
import com.solvifen.stubs.StubHosts
import com.solvifen.app.ui.releasePlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The first link becomes url, the second backup, and the rest extraBackups; with no links, url
     * falls back to the id.
     */
    private fun channel(id: String, vararg links: String) =
        Channel(id = id, name = "Channel $id", url = links.firstOrNull() ?: id, logo = "", group = "News",
            source = "curated", backup = links.getOrElse(1) { "" }, extraBackups = links.drop(2))

    @Before
    fun routeHosts() { StubHosts.start() }

    @After
    fun release() { releasePlayer() }

    @Test
    fun customOrdersOfFavoritesAndAllComeBackAndReorderALists() {
        val list = listOf(channel("a"), channel("b"), channel("c"))
        Prefs.setCustomOrder(ctx, "Favorites", listOf("c", "a"))
        Prefs.setCustomOrder(ctx, "All", listOf("b", "c"))
        assertEquals(listOf("c", "a"), Prefs.customOrder(ctx, "Favorites"))
        // Ids named in the order come first in that order, and the rest keep their list order: [c,
        // a] over [a, b, c] gives [c, a, b].
        assertEquals(listOf("c", "a", "b"), Prefs.applyChannelOrder(list, Prefs.customOrder(ctx, "Favorites")).map { it.id })
        assertEquals(listOf("b", "c", "a"), Prefs.applyChannelOrder(list, Prefs.customOrder(ctx, "All")).map { it.id })
        Prefs.clearCustomOrders(ctx)
        assertEquals(emptyList<String>(), Prefs.customOrder(ctx, "Favorites"))
    }

    @Test
    fun customPlaylistsKeepTheirNames() {
        // The playlist with a blank URL is not returned, so Family sits at index 1 and
        // customSourceKey(1) names it.
        Prefs.setCustomPlaylists(ctx, listOf(CustomPlaylist("Sports", "https://lists.example/s.m3u"),
            CustomPlaylist("Blank", " "), CustomPlaylist("Family", "https://lists.example/family.m3u")))
        assertEquals(listOf(CustomPlaylist("Sports", "https://lists.example/s.m3u"),
            CustomPlaylist("Family", "https://lists.example/family.m3u")), Prefs.customPlaylists(ctx))
        assertEquals("Family", Prefs.customPlaylistName(ctx, Prefs.customSourceKey(1)))
        assertEquals(null, Prefs.customPlaylistName(ctx, "curated"))
    }

    @Test
    fun recordedSpeedsMakePlayStartOnTheFastestLink() {
        val ch = channel("gazi", "https://streams.example/hls/live.m3u8?ch=a", "https://streams.example/hls/live.m3u8?ch=b",
            "https://streams.example/hls/live.m3u8?ch=c")
        Prefs.recordLinkSpeed(ctx, ch.name, 0, 900)
        Prefs.recordLinkSpeed(ctx, ch.name, 2, 300)
        Prefs.recordLinkSpeed(ctx, ch.name, 2, 800)   // averaged with the first sample: 300 + 0.4 * 500
        Prefs.recordLinkSpeed(ctx, ch.name, 1, Prefs.SPD_SAMPLE_CAP_MS + 1)   // too long: dropped
        // Index 1 is absent because its only sample was dropped.
        assertEquals(mapOf(0 to 900L, 2 to 500L), Prefs.linkSpeeds(ctx, ch.name))
        PlayerHolder.play(ctx, ch)
        // Link 2 has the lowest recorded time, 500 against 900, so playback starts there.
        assertEquals(2, PlayerHolder.activeLinkIndex)
    }

    @Test
    fun aChannelNamedLikeASettingKeepsItsSpeedsApart() {
        // "favorites" is then used as a channel name, next to a real favourite.
        Prefs.toggleFavorite(ctx, "x")
        Prefs.recordLinkSpeed(ctx, "favorites", 0, 500)
        assertTrue(Prefs.isFavorite(ctx, "x"))
        assertEquals(mapOf(0 to 500L), Prefs.linkSpeeds(ctx, "favorites"))
    }
}
