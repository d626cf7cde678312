/*
 * Builds the home screen from one channel list. Cached channels are shown first. A background
 * reload over every source then replaces them, but only when it returns a non-empty list.
 * refreshLists drops hidden names and applies the saved orders. It writes All, Favorites and,
 * through showChannels, the current list into ChannelStore, where PlayerActivity reads them. The
 * channel adapter sits inside a ConcatAdapter behind the events strip. Events, the notice text and
 * the ad config are fetched in turn on one worker thread. Settings choices arrive through
 * SettingsAction.pending, which onResume consumes and turns into dialogs that edit preferences and
 * then rebuild the lists.
 */
package com.solvifen.app.ui

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solvifen.app.BuildConfig
import com.solvifen.app.R
import com.solvifen.app.data.AdChecker
import com.solvifen.app.data.Channel
import com.solvifen.app.data.ChannelStore
import com.solvifen.app.data.CustomPlaylist
import com.solvifen.app.data.EventsChecker
import com.solvifen.app.data.NoticeChecker
import com.solvifen.app.data.PlaylistRepository
import com.solvifen.app.data.Prefs
import com.solvifen.app.data.StatsReporter
import com.solvifen.app.data.appVersionCode
import com.solvifen.app.data.appVersionName
import java.net.URL
import java.util.Collections
import org.json.JSONObject

/**
 * Main screen: categories, the channel list with the events strip at its head, the notice bar
 * and the promo banner. Channels come from the cache first, then from every source on a
 * background thread.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var rvChannels: RecyclerView
    private lateinit var catAdapter: CategoryAdapter
    /**
     * Null until the first showChannels; kept so the previous adapter can be removed from
     * channelsWithEvents before a new one is added, and so onResume can mark the playing row.
     */
    private var channelAdapter: PlayerChannelAdapter? = null
    /**
     * Starts empty; showEvents fills it once the events fetch returns.
     */
    private val eventAdapter = EventAdapter(emptyList()) { playEvent(it) }
    /**
     * Wraps the event adapter as the head of the channel list; its second callback does nothing
     * here.
     */
    private val eventsHeader = EventsHeaderAdapter(eventAdapter) {}
    // The events strip, then the channels of the chosen category.
    private val channelsWithEvents = ConcatAdapter(eventsHeader)
    /**
     * Held in a field so onDestroy hands removeListener the same function instance that onCreate
     * registered.
     */
    private val adListener: (AdChecker.AdConfig) -> Unit = { showAd(it) }

    // Every channel loaded, before hiding and custom order.
    private var loaded: List<Channel> = emptyList()
    /**
     * Either KEY_ALL, KEY_FAV, or GROUP plus a group name such as "group:News"; refreshLists
     * resets it to KEY_ALL when that category no longer exists.
     */
    private var categoryKey = KEY_ALL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A category tap only rebuilds the channel rows; the category counts stay as they are.
        catAdapter = CategoryAdapter(emptyList(), categoryKey) { categoryKey = it.key; showChannels() }
        findViewById<RecyclerView>(R.id.rvCats).apply {
            layoutManager = LinearLayoutManager(this@MainActivity, RecyclerView.HORIZONTAL, false)
            adapter = catAdapter
        }
        rvChannels = findViewById(R.id.rvChannels)
        rvChannels.layoutManager = LinearLayoutManager(this)
        rvChannels.adapter = channelsWithEvents
        findViewById<View>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // The banner first uses the stored config, so it appears before the network fetch below
        // updates it through adListener.
        showAd(AdChecker.AdConfig(Prefs.adEnabled(this), Prefs.adImage(this), Prefs.adUrl(this)))
        AdChecker.addListener(adListener)
        // loadCache may return null, for example when nothing was stored yet; then the list stays
        // empty until reload finishes.
        PlaylistRepository.loadCache(this)?.let { setChannels(it) }
        reload()
        // The three fetches run in order on one thread, so a slow events fetch delays the notice
        // and the ad; each result is posted to the UI thread separately.
        Thread {
            val events = EventsChecker.fetch(this)
            runOnUiThread { showEvents(events) }
            // A missing feed and a null broadcast both become an empty string, which hides the
            // notice bar.
            val broadcast = NoticeChecker.fetchFeed(this)?.broadcast.orEmpty()
            runOnUiThread { showNotice(broadcast) }
            AdChecker.fetch(this)   // the listener shows it
        }.start()
        StatsReporter.appOpen(this)
        // The notification permission exists only from API 33; the asked flag is stored before the
        // request, so the prompt is made at most once whatever the answer.
        if (Build.VERSION.SDK_INT >= 33 && !Prefs.noticePermAsked(this)) {
            Prefs.setNoticePermAsked(this)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    override fun onResume() {
        super.onResume()
        // PlayerActivity stores each channel it plays as the last one, so returning here
        // highlights that row.
        channelAdapter?.refreshPlaying(Prefs.lastChannelId(this))
        // The action chosen on the Settings screen, carried out once.
        val action = SettingsAction.pending
        // Cleared before the dispatch, so a later onResume does not run the action again; NONE
        // matches none of the branches below.
        SettingsAction.pending = SettingsAction.NONE
        when (action) {
            SettingsAction.ADD_PLAYLIST -> showPlaylists()
            SettingsAction.REFRESH -> reload()
            SettingsAction.CHECK_UPDATES -> checkUpdates()
            SettingsAction.HIDDEN_CHANNELS -> showHidden()
            SettingsAction.ABOUT -> showAbout()
            SettingsAction.CUSTOMIZE -> showCustomize()
        }
    }

    override fun onDestroy() {
        // Unregistered so AdChecker no longer calls showAd on this destroyed activity.
        AdChecker.removeListener(adListener)
        super.onDestroy()
    }

    /** Loads every source on a background thread, then shows the result. */
    private fun reload() {
        // An empty result, such as when every source fails, leaves the channels already on screen.
        Thread {
            val list = PlaylistRepository.fetchAll(this)
            runOnUiThread { if (list.isNotEmpty()) setChannels(list) }
        }.start()
    }

    private fun setChannels(list: List<Channel>) {
        // The full list is kept, so hiding, unhiding and reordering can be recomputed without
        // fetching again.
        loaded = list
        refreshLists()
    }

    /** Rebuilds All, Favorites and the categories after a load, a hide, a favourite or a reorder. */
    private fun refreshLists() {
        // Hiding is keyed by name, so every channel with a hidden name disappears, whatever its
        // id.
        val visible = loaded.filterNot { Prefs.isHidden(this, it.name) }
        val favs = Prefs.favorites(this)
        // The All order is applied to the visible channels; for example, a saved order [b, c] over
        // [a, b, c] gives [b, c, a]. Favorites are then filtered from that result and reordered by
        // their own saved order.
        ChannelStore.channels = Prefs.applyChannelOrder(visible, Prefs.customOrder(this, "All"))
        ChannelStore.favoriteChannels = Prefs.applyChannelOrder(
            ChannelStore.channels.filter { it.id in favs }, Prefs.customOrder(this, "Favorites"))
        // groupBy keeps the order in which groups first appear in the ordered All list; channels
        // whose group is empty get no category but still count in All.
        val groups = ChannelStore.channels.groupBy { groupOf(it) }.filterKeys { it.isNotEmpty() }
        // All and Favorites always come first, followed by one category per group; every count is
        // taken after hiding.
        val cats = listOf(Category(KEY_ALL, "All", ChannelStore.channels.size),
            Category(KEY_FAV, "Favorites", ChannelStore.favoriteChannels.size)) +
            groups.map { (g, l) -> Category(GROUP + g, g, l.size) }
        // When the chosen category disappears, for example because its last channel was hidden or
        // its playlist deleted, the selection falls back to All.
        if (cats.none { it.key == categoryKey }) categoryKey = KEY_ALL
        catAdapter.update(cats, categoryKey)
        showChannels()
    }

    // A custom playlist's channels show under the playlist's name.
    private fun groupOf(ch: Channel): String = Prefs.customPlaylistName(this, ch.source) ?: ch.group

    private fun showChannels() {
        // PlayerActivity shows this list and finds the playing index in it, so it must be set
        // before play starts the player.
        ChannelStore.currentList = when (categoryKey) {
            KEY_ALL -> ChannelStore.channels
            KEY_FAV -> ChannelStore.favoriteChannels
            else -> ChannelStore.channels.filter { GROUP + groupOf(it) == categoryKey }
        }
        // For a group, the label is the key without its prefix, so "group:News" gives "News".
        ChannelStore.currentListLabel = when (categoryKey) {
            KEY_ALL -> "All"
            KEY_FAV -> "Favorites"
            else -> categoryKey.removePrefix(GROUP)
        }
        // A new adapter is built on every call; removing the old one first keeps exactly one
        // channel list after the events strip.
        val adapter = PlayerChannelAdapter(ChannelStore.currentList, Prefs.lastChannelId(this),
            { ch, _ -> play(ch) }, { showChannelMenu(it) })
        channelAdapter?.let { channelsWithEvents.removeAdapter(it) }
        channelAdapter = adapter
        channelsWithEvents.addAdapter(adapter)
    }

    private fun play(ch: Channel) {
        // The player reads the channel from ChannelStore, not from the intent.
        ChannelStore.currentChannel = ch
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    private fun showChannelMenu(ch: Channel) {
        // The label reflects the current state, so the same item adds or removes.
        val fav = if (Prefs.isFavorite(this, ch.id)) "Remove from Favorites" else "Add to Favorites"
        AlertDialog.Builder(this)
            .setTitle(ch.name)
            .setItems(arrayOf("Play", fav, "Hide channel")) { _, which ->
                when (which) {
                    // which is the index in the items array: 0 plays, 1 toggles the favourite, any
                    // other index hides the channel.
                    0 -> play(ch)
                    1 -> { Prefs.toggleFavorite(this, ch.id); refreshLists() }
                    else -> { Prefs.hideChannel(this, ch.name); refreshLists() }
                }
            }
            .show()
    }

    private fun showEvents(events: List<EventsChecker.Event>) {
        // The header is active only when there is at least one event.
        eventAdapter.update(events)
        eventsHeader.setActive(events.isNotEmpty())
    }

    // Plays the first of the event's channels that the list holds.
    private fun playEvent(e: EventsChecker.Event) {
        // The event's names are tried in order and matched case-insensitively against
        // ChannelStore.channels, which excludes hidden channels; when none matches, nothing plays.
        e.channels.firstNotNullOfOrNull { name ->
            ChannelStore.channels.firstOrNull { it.name.equals(name, ignoreCase = true) }
        }?.let { play(it) }
    }

    private fun showNotice(text: String) {
        val bar = findViewById<TextView>(R.id.noticeBar)
        bar.text = text
        // An empty text hides the bar entirely.
        bar.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun showAd(cfg: AdChecker.AdConfig) {
        val banner = findViewById<ImageView>(R.id.adHomeBanner)
        // The banner needs both the enabled flag and a non-empty image; otherwise it is hidden and
        // nothing is loaded.
        val shown = cfg.enabled && cfg.image.isNotEmpty()
        banner.visibility = if (shown) View.VISIBLE else View.GONE
        if (!shown) return
        Glide.with(banner).load(cfg.image).into(banner)
        banner.setOnClickListener { openLink(cfg.url) }
    }

    // ===== Settings actions =============================================================

    private fun showPlaylists() {
        // The nested dialogs work on this snapshot and save changed copies of it.
        val lists = Prefs.customPlaylists(this)
        val builder = AlertDialog.Builder(this).setTitle("My Playlists")
        // Only one of message or items is set, depending on whether any playlist exists.
        if (lists.isEmpty()) builder.setMessage("No playlists yet.")
        else builder.setItems(lists.map { it.name }.toTypedArray()) { _, i ->
            AlertDialog.Builder(this).setTitle(lists[i].name)
                .setItems(arrayOf("Edit", "Delete")) { _, which ->
                    if (which == 0) editPlaylist(lists, i)
                    else savePlaylists(lists.filterIndexed { j, _ -> j != i })
                }
                .show()
        }
        // The Add button is offered only while fewer than Prefs.MAX_CUSTOM_PLAYLISTS playlists
        // exist.
        if (lists.size < Prefs.MAX_CUSTOM_PLAYLISTS) builder.setPositiveButton("Add") { _, _ -> editPlaylist(lists, -1) }
        builder.setNegativeButton("Close", null).show()
    }

    // Adds a playlist (index -1) or edits lists[index]; a blank URL is refused.
    private fun editPlaylist(lists: List<CustomPlaylist>, index: Int) {
        val view = layoutInflater.inflate(R.layout.dialog_playlist, null)
        val name = view.findViewById<EditText>(R.id.etPlaylistName)
        val url = view.findViewById<EditText>(R.id.etPlaylistUrl)
        // getOrNull(-1) is null, so both fields start empty when adding.
        lists.getOrNull(index)?.let { name.setText(it.name); url.setText(it.url) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (index < 0) "Add Playlist" else "Edit Playlist").setView(view).create()
        view.findViewById<View>(R.id.btnPlaylistCancel).setOnClickListener { dialog.dismiss() }
        // The save button belongs to the inflated layout rather than to the dialog, so returning
        // early on a blank URL keeps the dialog open.
        view.findViewById<View>(R.id.btnPlaylistSave).setOnClickListener {
            val link = url.text.toString().trim()
            if (link.isEmpty()) {
                Toast.makeText(this, "Enter the playlist URL.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The name may be blank; only the URL is required.
            val playlist = CustomPlaylist(name.text.toString().trim(), link)
            // Adding appends at the end; editing replaces only the entry at index and leaves the
            // others in place.
            savePlaylists(if (index < 0) lists + playlist else lists.mapIndexed { j, p -> if (j == index) playlist else p })
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun savePlaylists(lists: List<CustomPlaylist>) {
        // Every change triggers a full reload, so the playlist's channels appear or vanish without
        // a restart.
        Prefs.setCustomPlaylists(this, lists)
        reload()
    }

    // Reads the newest version off the main thread; null when the check fails.
    private fun checkUpdates() {
        Thread {
            val latest = try {
                // Both timeouts are 8 seconds; any failure, including a body that is not JSON,
                // makes the result null.
                val conn = URL(BuildConfig.VERSION_URL).openConnection().apply { connectTimeout = 8000; readTimeout = 8000 }
                JSONObject(conn.getInputStream().bufferedReader().use { it.readText() })
            } catch (_: Exception) { null }
            runOnUiThread { showUpdate(latest) }
        }.start()
    }

    private fun showUpdate(latest: JSONObject?) {
        val builder = AlertDialog.Builder(this).setTitle("Check for Updates")
        // A missing versionCode reads as -1, which is not above a positive installed code, so it
        // reports up to date.
        val code = latest?.optLong("versionCode", -1L) ?: -1L
        val name = latest?.optString("versionName").orEmpty()
        when {
            latest == null -> builder.setMessage("Could not check for updates. Please try again later.")
            // Only a strictly higher code offers the download; "Later" stores that code as
            // dismissed.
            code > appVersionCode(this) -> builder.setMessage("SolviFen $name is available.")
                .setPositiveButton("Download") { _, _ -> download(latest.optString("apkUrl"), name) }
                .setNegativeButton("Later") { _, _ -> Prefs.setUpdateDismissed(this, code) }
            else -> builder.setMessage("SolviFen is up to date (v${appVersionName(this)}).")
        }
        builder.show()
    }

    private fun download(url: String, versionName: String) {
        try {
            // The file goes to the app's external Downloads folder, named after the version, and
            // the enqueue id is saved for later use.
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle("SolviFen $versionName")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "SolviFen-$versionName.apk")
            Prefs.setUpdateDownloadId(this, getSystemService(DownloadManager::class.java).enqueue(request))
        } catch (_: Exception) {
            // A malformed URL or a failed enqueue ends here instead of crashing the activity.
            Toast.makeText(this, "Unable to start the download.", Toast.LENGTH_LONG).show()
        }
    }

    private fun showHidden() {
        // Sorted once, so the tapped index maps back to the same name.
        val hidden = Prefs.hiddenChannels(this).sorted()
        val builder = AlertDialog.Builder(this).setTitle("Hidden Channels")
        if (hidden.isEmpty()) builder.setMessage("No hidden channels.")
        else builder.setItems(hidden.toTypedArray()) { _, i -> Prefs.unhideChannel(this, hidden[i]); refreshLists() }
            .setPositiveButton("Unhide all") { _, _ -> Prefs.clearHidden(this); refreshLists() }
        builder.setNegativeButton("Close", null).show()
    }

    private fun showAbout() {
        AlertDialog.Builder(this).setTitle("About SolviFen")
            .setMessage("Version ${appVersionName(this)}\n\nTelegram: t.me/examplechannel")
            .setPositiveButton("Telegram") { _, _ -> openLink("https://t.me/examplechannel") }
            .setNegativeButton("Close", null)
            .show()
    }

    // Moves the chosen channel of All or Favorites up or down; each move is saved.
    private fun showCustomize() {
        val view = layoutInflater.inflate(R.layout.dialog_customize, null)
        val dialog = AlertDialog.Builder(this).setTitle("Customize Channels").setView(view).create()
        // Either "All" or "Favorites"; it is also the key under which each move is saved.
        var rail = "All"
        // A working copy of the chosen list, as already filtered and ordered by refreshLists.
        var order = mutableListOf<Channel>()
        // -1 means no row is chosen, which makes the up and down buttons do nothing.
        var selected = -1
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = order.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object :
                RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_customize_row, parent, false)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                holder.itemView.findViewById<TextView>(R.id.tvCustNum).text = (position + 1).toString()
                holder.itemView.findViewById<TextView>(R.id.tvCustName).text = order[position].name
                holder.itemView.isSelected = position == selected
                // The position is read at click time, so it stays right after swaps; the full
                // rebind moves the highlight.
                holder.itemView.setOnClickListener { selected = holder.bindingAdapterPosition; notifyDataSetChanged() }
            }
        }
        fun show(r: String) {
            rail = r
            // The copy comes from ChannelStore, which shows saved orders only after refreshLists
            // has run.
            order = (if (r == "Favorites") ChannelStore.favoriteChannels else ChannelStore.channels).toMutableList()
            selected = -1
            adapter.notifyDataSetChanged()
        }
        fun move(by: Int) {
            // Ignores the move without a selection or past either end; for example, selected 0
            // with by -1 gives -1, which is outside the indices.
            if (selected < 0 || selected + by !in order.indices) return
            Collections.swap(order, selected, selected + by)
            // The selection follows the moved channel, and the whole order of the rail is saved
            // after each step.
            selected += by
            Prefs.setCustomOrder(this, rail, order.map { it.id })
            adapter.notifyDataSetChanged()
        }
        view.findViewById<RecyclerView>(R.id.rvCustomize).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            this.adapter = adapter
        }
        show("All")
        view.findViewById<View>(R.id.btnCustAll).setOnClickListener { show("All") }
        view.findViewById<View>(R.id.btnCustFav).setOnClickListener { show("Favorites") }
        view.findViewById<View>(R.id.btnCustUp).setOnClickListener { move(-1) }
        view.findViewById<View>(R.id.btnCustDown).setOnClickListener { move(1) }
        // Reset clears the saved orders of both rails, rebuilds ChannelStore, then reloads the
        // open rail from it.
        view.findViewById<View>(R.id.btnCustReset).setOnClickListener {
            Prefs.clearCustomOrders(this)
            refreshLists()
            show(rail)
        }
        // Any dismissal rebuilds the home lists, so the saved moves show there.
        dialog.setOnDismissListener { refreshLists() }
        view.findViewById<View>(R.id.btnCustDone).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private companion object {
        /**
         * Group keys carry the GROUP prefix, so a group named "all" or "favorites" cannot collide
         * with these keys.
         */
        const val KEY_ALL = "all"
        const val KEY_FAV = "favorites"
        const val GROUP = "group:"
    }
}
