package com.solvifen.app.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solvifen.app.R
import com.solvifen.app.data.ChannelStore
import com.solvifen.app.player.PlayerHolder
import com.solvifen.stubs.StubHosts
import com.solvifen.stubs.idleUntil
import com.solvifen.stubs.texts
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

private var mainScreen: ActivityController<MainActivity>? = null

/** Starts MainActivity as the launcher does, with every host routed, and waits for the channels. */
fun launchMain(): MainActivity {
    StubHosts.start()
    ChannelStore.channels = emptyList()
    mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
    assertTrue(idleUntil { ChannelStore.channels.size > 20 })
    return mainScreen!!.get()
}

/** Opens Settings from the main screen, taps [rowId] there, and returns to the main screen. */
fun chooseInSettings(rowId: Int): AlertDialog? {
    val main = mainScreen!!
    main.get().findViewById<View>(R.id.btnSettings).performClick()
    val intent = shadowOf(main.get()).nextStartedActivity
    val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
    main.pause().stop()
    settings.get().findViewById<View>(rowId).performClick()
    assertTrue(settings.get().isFinishing)
    main.restart().resume()
    settings.pause().stop().destroy()
    idleUntil(1_000) { false }
    return ShadowDialog.getLatestDialog() as AlertDialog?
}

fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

/** The list row (or category chip) whose texts include [text]. */
fun Activity.row(listId: Int, text: String): View? {
    val list = findViewById<RecyclerView>(listId)
    idleUntil(2_000) { list.requestLayout(); rowOrNull(list, text) != null }
    return rowOrNull(list, text)
}

private fun rowOrNull(list: RecyclerView, text: String): View? =
    (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains(text) }

/** Picks [label] in the list of the dialog on screen. */
fun chooseInDialog(label: String) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    val list = dialog.listView
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
    list.performItemClick(null, position, position.toLong())
    idleUntil(500) { false }
}

fun Activity.categoryCount(label: String): String? =
    row(R.id.rvCats, label)?.let { texts(it)[1] }

/** Opens the player as a tap on [name] in the main screen's list does. */
fun openPlayer(main: MainActivity, name: String): PlayerActivity {
    main.row(R.id.rvChannels, name)!!.performClick()
    val intent = shadowOf(main).nextStartedActivity
    return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
}

/** Releases the shared player, whose threads end with each test. */
fun releasePlayer() {
    PlayerHolder.player?.release()
    PlayerHolder::class.java.getDeclaredField("player").apply { isAccessible = true }.set(null, null)
}

/** Taps a dialog button, whose click arrives through the main looper. */
fun AlertDialog.tap(which: Int) {
    getButton(which).performClick()
    idleUntil(300) { false }
}
