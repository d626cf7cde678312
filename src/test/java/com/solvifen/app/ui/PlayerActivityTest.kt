/*
 * Opens PlayerActivity the way a tap in the main list does, through openPlayer on a launched
 * MainActivity. It checks which link is fetched, failover between links, the link chips, the
 * quality dialog, and the screen and orientation buttons. requested polls StubHosts.log() for a
 * stream GET ending in a given query, and chips lists the link chip row's children in order, one
 * per link. Because the player lives in PlayerHolder across activities, releasePlayer releases it
 * and clears the field after each test. PlayerHolder.activeLinkIndex names the link in use.
 */
package com.solvifen.app.ui

import android.view.View
import android.widget.LinearLayout
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.solvifen.app.R
import com.solvifen.app.data.Prefs
import com.solvifen.app.player.PlayerHolder
import com.solvifen.stubs.StubHosts
import com.solvifen.stubs.idleUntil
import com.solvifen.stubs.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class PlayerActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Matching on the suffix lets the query alone identify the link; this returns false after
     * idleUntil's 20 s default.
     */
    private fun requested(query: String) = idleUntil { StubHosts.log().any { it.startsWith("GET streams.example/hls/") && it.endsWith(query) } }
    private fun PlayerActivity.chips() = findViewById<LinearLayout>(R.id.linkChips).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }

    @After
    fun release() { releasePlayer() }

    @Test
    fun tappingAChannelPlaysItsFirstLinkFromTheServer() {
        val player = openPlayer(launchMain(), "Gazi TV")
        assertTrue(requested("live.m3u8?ch=gazi"))
        assertEquals("Gazi TV", PlayerHolder.currentChannel?.name)
        // The last channel is stored by its link.
        assertEquals("https://streams.example/hls/live.m3u8?ch=gazi", Prefs.lastChannelId(ctx))
        // The channel has one link, so there is one chip, and it is selected.
        assertEquals(listOf("HD"), player.chips().map { texts(it).single() })
        assertTrue(player.chips()[0].isSelected)
        // The channel_play event is sent in the background, so it is polled.
        assertTrue(idleUntil { StubHosts.log().any { "\"event\":\"channel_play\"" in it && "Gazi TV" in it } })
    }

    @Test
    fun aFailingLinkFailsOverAndWhenAllFailTheErrorShows() {
        val main = launchMain()
        val player = openPlayer(main, "Boishakhi TV")
        // Index 1 means the first link failed and the backup is now playing.
        assertTrue(idleUntil { PlayerHolder.activeLinkIndex == 1 })
        assertTrue(requested("live.m3u8?ch=boishakhi-b"))
        assertTrue(player.chips()[1].isSelected)
        // This is a second channel opened from the same main screen. All its links fail, so the
        // error view names the channel.
        val desh = openPlayer(main, "Desh TV")
        val error = desh.findViewById<View>(R.id.tvError)
        assertTrue(idleUntil { error.isShown })
        assertEquals(listOf("Desh TV: no working link"), texts(error))
    }

    @Test
    fun aChipSwitchesLinkAndAQualityRowLimitsTheTracks() {
        val player = openPlayer(launchMain(), "Somoy TV (1080p)")
        assertTrue(requested("live.m3u8?ch=somoy-1080"))
        // A chip tap switches links directly, without waiting for a failure.
        player.chips()[1].performClick()
        assertTrue(requested("live.m3u8?ch=somoy-b"))
        assertEquals(1, PlayerHolder.activeLinkIndex)
        // Exactly one chip is selected: the active one.
        assertEquals(listOf(false, true), player.chips().map { it.isSelected })

        player.findViewById<View>(R.id.btnQuality).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Before any choice, the tick marks the auto row.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tickQualityAuto).visibility)
        // The row both saves the mode and changes the running player's track selection, so no
        // reopen is needed.
        dialog.findViewById<View>(R.id.rowQualityLow).performClick()
        assertEquals(Prefs.QUALITY_LOW, Prefs.qualityMode(ctx))
        assertEquals(360, PlayerHolder.player!!.trackSelectionParameters.maxVideoHeight)
        assertEquals(800_000, PlayerHolder.player!!.trackSelectionParameters.maxVideoBitrate)
    }

    @Test
    fun screenAndPortraitButtonsCycleTheirModes() {
        val player = openPlayer(launchMain(), "Jamuna TV")
        val view = player.findViewById<PlayerView>(R.id.fullPlayer)
        // One press from the start mode gives stretch, shown as RESIZE_MODE_FILL, which fills the
        // view without keeping the aspect ratio.
        player.findViewById<View>(R.id.btnScreen).performClick()
        assertEquals(Prefs.SCREEN_STRETCH, Prefs.screenMode(ctx))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)
        // Portrait mode swaps the side list for the portrait list.
        player.findViewById<View>(R.id.btnOrient).performClick()
        assertTrue(Prefs.portraitMode(ctx))
        assertTrue(player.findViewById<View>(R.id.rvPortraitChannels).isShown)
        assertFalse(player.findViewById<View>(R.id.rvPlayerChannels).isShown)
        // A tap in the portrait list switches channel within this activity. The filter keeps only
        // PLAYING labels, so that row must carry exactly one.
        player.row(R.id.rvPortraitChannels, "Gazi TV")!!.performClick()
        assertEquals("Gazi TV", PlayerHolder.currentChannel?.name)
        assertEquals(listOf("PLAYING"), texts(player.row(R.id.rvPortraitChannels, "Gazi TV")!!).filter { it == "PLAYING" })
    }
}
