package com.solvifen.app.data

import com.solvifen.stubs.StubHosts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistRepositoryTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun routeHosts() { StubHosts.start() }

    @After
    fun backOnline() { System.clearProperty(StubHosts.OFFLINE_PROPERTY) }

    @Test
    fun fetchAllLoadsEverySourceFromTheStandInServers() {
        Prefs.setCustomPlaylists(ctx, listOf(CustomPlaylist("Family", "https://lists.example/family.m3u")))
        val all = PlaylistRepository.fetchAll(ctx)
        val byName = all.associateBy { it.name }
        // Curated list, with its headers and the highest quality of a channel
        assertEquals(mapOf("Referer" to "https://gazitv.example/"), byName.getValue("Gazi TV").requestHeaders())
        assertTrue("Somoy TV (1080p)" in byName && "Somoy TV (720p)" !in byName)
        // Public lists, the embedded list and the bundled asset (the curated list has fewer than 40)
        assertTrue(listOf("Zee TV (720p)", "Sony Ten Cricket", "Ekhon TV", "Duronto TV").all { it in byName })
        // Custom playlist under its own source key
        assertEquals("custom1", byName.getValue("Family Movies").source)
        // Toffee and combined links merged in, a new Toffee channel appended, an excluded slug left out
        assertEquals("https://bldcmprod-cdn.toffeelive.com/cdn/live/sony_sports_1_hd/playlist.m3u8",
            byName.getValue("Sony Sports Ten 1").links()[1])
        assertEquals("HD", byName.getValue("Sony Sports Ten 1").linkLabel(1))
        assertEquals(listOf("https://streams.example/hls/live.m3u8?ch=rtv", "https://streams.example/hls/live.m3u8?ch=rtv-combined"),
            byName.getValue("RTV").links())
        assertEquals("Zee Action", all.last().name)
        assertFalse(all.any { "fifa_world_cup" in it.url })
        // The cache holds the list before the merge
        val cached = PlaylistRepository.loadCache(ctx)!!.map { it.name }
        assertTrue("Gazi TV" in cached && "Zee Action" !in cached)
    }

    @Test
    fun withEveryServerDownTheEmbeddedAndBundledListsRemain() {
        System.setProperty(StubHosts.OFFLINE_PROPERTY, "true")
        val names = PlaylistRepository.fetchAll(ctx).map { it.name }
        assertTrue("Somoy TV" in names && "Duronto TV" in names)
        assertFalse("Gazi TV" in names)
    }
}
