/*
 * Drives MainActivity through launchMain and checks the loaded channel list, category chips,
 * events strip, notice bar and home banner, both offline and after using the channel menu.
 * launchMain clears ChannelStore.channels and waits for more than 20 channels, so every test
 * starts from a filled list. Rows are found by their visible text through row and categoryCount,
 * and taps go straight to the views found. StubHosts system properties switch the hosts offline or
 * to an overlay folder. backOnline clears both properties after each test so later tests see the
 * normal hosts.
 */
package com.solvifen.app.ui

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.solvifen.app.R
import com.solvifen.app.data.ChannelStore
import com.solvifen.app.data.Prefs
import com.solvifen.stubs.StubHosts
import com.solvifen.stubs.idleUntil
import com.solvifen.stubs.texts
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The tall screen lets each RecyclerView lay out more rows at once, which matters because row only
 * searches children that already exist.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * This one string serves both as an entry in the saved order and as the last played id.
     */
    private val gazi = "https://streams.example/hls/live.m3u8?ch=gazi"

    @After
    fun backOnline() {
        System.clearProperty(StubHosts.OFFLINE_PROPERTY)
        System.clearProperty(StubHosts.OVERLAY_PROPERTY)
    }

    @Test
    fun channelsFromTheServersFillTheCategoriesAndTheList() {
        // Saved before launch so the first load applies the order and the playing mark.
        Prefs.setCustomOrder(ctx, "All", listOf(gazi))
        Prefs.setLastChannelId(ctx, gazi)
        val main = launchMain()
        // All counts every loaded channel, and Favorites starts empty.
        assertEquals(ChannelStore.channels.size.toString(), main.categoryCount("All"))
        assertEquals("0", main.categoryCount("Favorites"))
        assertEquals("4", main.categoryCount("Sports"))
        // The saved order puts Gazi TV first, marked as the last channel played
        assertEquals(listOf("1", "GT", "Gazi TV", "Sports", "PLAYING", "HD"), texts(main.row(R.id.rvChannels, "Gazi TV")!!))
        main.row(R.id.rvCats, "Sports")!!.performClick()
        // Clicking the chip makes currentList that category's channels, so the four names here
        // match the count of 4 above.
        assertEquals(listOf("Gazi TV", "Sony Sports Ten 1", "Sony Ten Cricket", "T Sports"), ChannelStore.currentList.map { it.name })
        // The app_open ping may arrive after the list, so it is polled.
        assertTrue(idleUntil { StubHosts.log().any { "solvifen/v1/ping" in it && "\"event\":\"app_open\"" in it } })
    }

    @Test
    fun eventsNoticeAndBannerComeFromTheServers() {
        val main = launchMain()
        val banner = main.findViewById<ImageView>(R.id.adHomeBanner)
        // The notice and the banner image load separately, and both are awaited.
        assertTrue(idleUntil { main.findViewById<View>(R.id.noticeBar).isShown && banner.drawable != null })
        assertEquals("Live cricket tonight at 19:30", texts(main.findViewById(R.id.noticeBar)).single())
        // The adapter holds one item more than currentList: the events strip sits ahead of the
        // channels, as the offline test's equal count shows.
        assertEquals(ChannelStore.currentList.size + 1, main.findViewById<RecyclerView>(R.id.rvChannels).adapter!!.itemCount)
        // row waits up to 2 s before returning null.
        assertNull(main.row(R.id.rvChannels, "Old Final"))   // expired
        // Tapping an event makes its channel the current one.
        main.row(R.id.rvEvents, "Bangladesh vs India")!!.performClick()
        assertEquals("Gazi TV", ChannelStore.currentChannel?.name)

        // A broadcast given as an object shows its text
        val overlay = Files.createTempDirectory("hosts").toFile()
        // The file's path under the temp folder is the host and path of the notice request, and
        // its body replaces that response.
        File(overlay, "notices.example/wp-json/solvifen/v1/notice").apply { parentFile.mkdirs() }
            .writeText("""{"broadcast": {"text": "Broadcast words", "title": "Notice one"}}""")
        // Cleared again in backOnline.
        System.setProperty(StubHosts.OVERLAY_PROPERTY, overlay.path)
        File(ctx.filesDir, "channels.json").delete()   // so the new screen waits for the servers' list
        val again = launchMain()
        assertTrue(idleUntil { again.findViewById<View>(R.id.noticeBar).isShown })
        assertEquals("Broadcast words", texts(again.findViewById(R.id.noticeBar)).single())
    }

    @Test
    fun withTheServersDownTheBundledListShowsAndTheExtrasStayHidden() {
        // Set before launch, so the very first load already fails.
        System.setProperty(StubHosts.OFFLINE_PROPERTY, "true")
        val main = launchMain()
        assertTrue(ChannelStore.currentList.any { it.name == "Duronto TV" })
        // Only the bundled list is loaded, so a channel that only the servers provide is absent.
        assertFalse(ChannelStore.channels.any { it.name == "Gazi TV" })
        // No events: the strip adds no item ahead of the channels
        assertEquals(ChannelStore.currentList.size, main.findViewById<RecyclerView>(R.id.rvChannels).adapter!!.itemCount)
        assertFalse(main.findViewById<View>(R.id.noticeBar).isShown)
        assertFalse(main.findViewById<View>(R.id.adHomeBanner).isShown)
    }

    @Test
    fun theChannelMenuAddsFavoritesAndHides() {
        val main = launchMain()
        // A long press opens the channel menu. chooseInDialog picks an entry by its label and then
        // idles 500 ms.
        main.row(R.id.rvChannels, "Jamuna TV")!!.performLongClick()
        chooseInDialog("Add to Favorites")
        assertEquals("1", main.categoryCount("Favorites"))
        main.row(R.id.rvCats, "Favorites")!!.performClick()
        // Inside Favorites the row shows no playing or quality label, because texts leaves out
        // hidden and blank views.
        assertEquals(listOf("1", "JT", "Jamuna TV", "News"), texts(main.row(R.id.rvChannels, "Jamuna TV")!!))
        main.row(R.id.rvChannels, "Jamuna TV")!!.performLongClick()
        chooseInDialog("Hide channel")
        // isHidden answers true for the lowercased name.
        assertTrue(Prefs.isHidden(ctx, "jamuna tv"))
        assertFalse(ChannelStore.channels.any { it.name == "Jamuna TV" })
        // Hiding also drops the channel from the Favorites count.
        assertEquals("0", main.categoryCount("Favorites"))
    }
}
