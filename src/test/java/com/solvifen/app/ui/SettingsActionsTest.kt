/*
 * Runs each settings action end to end. chooseInSettings opens SettingsActivity from the main
 * screen, taps a row, resumes the main screen and returns the dialog that then shows. Each test
 * works on that dialog and reads results back through Prefs and ChannelStore. The actions covered
 * are the playlist editor, refresh, the update check with its download and later choices,
 * restoring hidden channels, the about text and the channel order editor. backOnline clears the
 * offline property after each test, because aFailedUpdateCheckSaysSo sets it after launch.
 */
package com.solvifen.app.ui

import android.app.DownloadManager
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solvifen.app.R
import com.solvifen.app.data.ChannelStore
import com.solvifen.app.data.CustomPlaylist
import com.solvifen.app.data.Prefs
import com.solvifen.stubs.StubHosts
import com.solvifen.stubs.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class SettingsActionsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun backOnline() { System.clearProperty(StubHosts.OFFLINE_PROPERTY) }

    /**
     * This throws when no dialog was shown or when the latest one is not an AlertDialog.
     */
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Fills the most recent dialog and presses its own save button. Unlike tap, this does not idle
     * afterwards, so callers poll where the result arrives later.
     */
    private fun fillPlaylist(name: String, url: String) {
        val d = latest()
        d.findViewById<EditText>(R.id.etPlaylistName)!!.setText(name)
        d.findViewById<EditText>(R.id.etPlaylistUrl)!!.setText(url)
        d.findViewById<View>(R.id.btnPlaylistSave)!!.performClick()
    }

    @Test
    fun myPlaylistsAddsEditsAndDeletesAndRefusesABlankUrl() {
        val main = launchMain()
        // The positive button opens the editor for a new playlist.
        chooseInSettings(R.id.rowPlaylist)!!.tap(DialogInterface.BUTTON_POSITIVE)
        // A URL of spaces counts as blank. It is refused with a toast, the editor stays open, and
        // nothing is saved.
        fillPlaylist("Family", "   ")
        assertEquals("Enter the playlist URL.", ShadowToast.getTextOfLatestToast())
        assertTrue(latest().isShowing)
        assertEquals(emptyList<CustomPlaylist>(), Prefs.customPlaylists(ctx))
        fillPlaylist("Family", "https://lists.example/family.m3u")
        assertEquals(listOf(CustomPlaylist("Family", "https://lists.example/family.m3u")), Prefs.customPlaylists(ctx))
        assertTrue(idleUntil { main.row(R.id.rvCats, "Family") != null })
        // The new category appears only after the playlist loads, and its count then reads 2.
        assertEquals("2", main.categoryCount("Family"))

        chooseInSettings(R.id.rowPlaylist)
        chooseInDialog("Family")
        // Picking the playlist opens a second menu, where Edit reopens the editor. The same URL is
        // kept and only the name changes.
        chooseInDialog("Edit")
        fillPlaylist("Home", "https://lists.example/family.m3u")
        assertTrue(idleUntil { main.row(R.id.rvCats, "Home") != null })
        chooseInSettings(R.id.rowPlaylist)
        chooseInDialog("Home")
        chooseInDialog("Delete")
        assertEquals(emptyList<CustomPlaylist>(), Prefs.customPlaylists(ctx))
        // Deleting the playlist also removes its channels from the store, not just the saved
        // entry.
        assertTrue(idleUntil { ChannelStore.channels.none { it.name == "Family Movies" } })
    }

    @Test
    fun refreshReloadsEverySource() {
        launchMain()
        // Counting before the refresh makes the check exact: the refresh must fetch the list
        // exactly once more, however many fetches launch made.
        val before = StubHosts.log().count { it == "GET channels-host.example/channels.m3u" }
        chooseInSettings(R.id.rowRefresh)
        assertTrue(idleUntil { StubHosts.log().count { it == "GET channels-host.example/channels.m3u" } == before + 1 })
    }

    @Test
    fun aNewerVersionOffersDownloadOrLater() {
        launchMain()
        chooseInSettings(R.id.rowUpdate)
        // The update dialog is polled until it shows and names version 1.31.
        assertTrue(idleUntil { latest().isShowing && latest().message().contains("1.31") })
        latest().tap(DialogInterface.BUTTON_POSITIVE)
        // The positive button queues a DownloadManager request, and its id is saved in Prefs.
        val downloads = shadowOf(ctx.getSystemService(DownloadManager::class.java))
        assertEquals("https://updates.example/solvifen-1.31.apk", shadowOf(downloads.getRequest(Prefs.updateDownloadId(ctx))).uri.toString())

        chooseInSettings(R.id.rowUpdate)
        assertTrue(idleUntil { latest().isShowing && latest().message().contains("1.31") })
        // The negative button records the dismissal, and its first component is compared.
        latest().tap(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(40L, Prefs.updateDismissed(ctx).first)
    }

    @Test
    fun aFailedUpdateCheckSaysSo() {
        launchMain()
        // Going offline after launch lets the main screen load normally while the update check
        // fails.
        System.setProperty(StubHosts.OFFLINE_PROPERTY, "true")
        chooseInSettings(R.id.rowUpdate)
        assertTrue(idleUntil { latest().isShowing && latest().message().startsWith("Could not check for updates") })
    }

    @Test
    fun hiddenChannelsComeBackOneOrAll() {
        // Set before launch so the first load already leaves these two out.
        Prefs.hideChannel(ctx, "Gazi TV")
        Prefs.hideChannel(ctx, "Jamuna TV")
        launchMain()
        assertFalse(ChannelStore.channels.any { it.name == "Gazi TV" })
        chooseInSettings(R.id.rowHidden)
        // Picking a name restores that one channel and keeps the other hidden under its original
        // spelling.
        chooseInDialog("Gazi TV")
        assertTrue(ChannelStore.channels.any { it.name == "Gazi TV" })
        assertEquals(setOf("Jamuna TV"), Prefs.hiddenChannels(ctx))
        // The positive button restores every hidden channel at once.
        chooseInSettings(R.id.rowHidden)!!.tap(DialogInterface.BUTTON_POSITIVE)
        assertTrue(ChannelStore.channels.any { it.name == "Jamuna TV" })
    }

    @Test
    fun aboutShowsTheVersion() {
        launchMain()
        assertTrue(chooseInSettings(R.id.rowAbout)!!.message().startsWith("Version 1.30"))
    }

    @Test
    fun customizeMovesAChannelAndResetsTheOrder() {
        launchMain()
        val second = ChannelStore.channels[1]
        val dialog = chooseInSettings(R.id.rowCustomize)!!
        val rows = dialog.findViewById<RecyclerView>(R.id.rvCustomize)!!
        // Waits up to 1 s for at least two rows to be laid out.
        idleUntil(1_000) { rows.childCount > 1 }
        // Selecting row 1 and moving it up saves at once: its id heads the All order before Done
        // is pressed.
        rows.getChildAt(1).performClick()
        dialog.findViewById<View>(R.id.btnCustUp)!!.performClick()
        assertEquals(second.id, Prefs.customOrder(ctx, "All").first())
        // Done applies the saved order to ChannelStore, and the 500 ms idle lets that land.
        dialog.findViewById<View>(R.id.btnCustDone)!!.performClick()
        idleUntil(500) { false }
        assertEquals(second, ChannelStore.channels.first())

        // Reset empties the saved order, and the moved channel returns to index 1.
        chooseInSettings(R.id.rowCustomize)!!.findViewById<View>(R.id.btnCustReset)!!.performClick()
        assertEquals(emptyList<String>(), Prefs.customOrder(ctx, "All"))
        assertEquals(second, ChannelStore.channels[1])
    }
}
