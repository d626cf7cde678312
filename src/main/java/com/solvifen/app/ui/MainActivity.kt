package com.solvifen.app.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solvifen.app.R
import com.solvifen.app.data.AdChecker
import com.solvifen.app.data.Channel
import com.solvifen.app.data.ChannelStore
import com.solvifen.app.data.EventsChecker
import com.solvifen.app.data.NoticeChecker
import com.solvifen.app.data.PlaylistRepository
import com.solvifen.app.data.Prefs
import com.solvifen.app.data.StatsReporter

/**
 * Main screen: categories, the channel list with the events strip at its head, the notice bar
 * and the promo banner. Channels come from the cache first, then from every source on a
 * background thread.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var rvChannels: RecyclerView
    private lateinit var catAdapter: CategoryAdapter
    private var channelAdapter: PlayerChannelAdapter? = null
    private val eventAdapter = EventAdapter(emptyList()) { playEvent(it) }
    private val eventsHeader = EventsHeaderAdapter(eventAdapter) {}
    private val adListener: (AdChecker.AdConfig) -> Unit = { showAd(it) }

    // Every channel loaded, before hiding and custom order.
    private var loaded: List<Channel> = emptyList()
    private var categoryKey = KEY_ALL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        catAdapter = CategoryAdapter(emptyList(), categoryKey) { categoryKey = it.key; showChannels() }
        findViewById<RecyclerView>(R.id.rvCats).apply {
            layoutManager = LinearLayoutManager(this@MainActivity, RecyclerView.HORIZONTAL, false)
            adapter = catAdapter
        }
        rvChannels = findViewById(R.id.rvChannels)
        rvChannels.layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        showAd(AdChecker.AdConfig(Prefs.adEnabled(this), Prefs.adImage(this), Prefs.adUrl(this)))
        AdChecker.addListener(adListener)
        PlaylistRepository.loadCache(this)?.let { setChannels(it) }
        reload()
        Thread {
            val events = EventsChecker.fetch(this)
            runOnUiThread { showEvents(events) }
            val broadcast = NoticeChecker.fetchFeed(this)?.broadcast.orEmpty()
            runOnUiThread { showNotice(broadcast) }
            AdChecker.fetch(this)   // the listener shows it
        }.start()
        StatsReporter.appOpen(this)
        if (Build.VERSION.SDK_INT >= 33 && !Prefs.noticePermAsked(this)) {
            Prefs.setNoticePermAsked(this)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    override fun onResume() {
        super.onResume()
        channelAdapter?.refreshPlaying(Prefs.lastChannelId(this))
    }

    override fun onDestroy() {
        AdChecker.removeListener(adListener)
        super.onDestroy()
    }

    /** Loads every source on a background thread, then shows the result. */
    private fun reload() {
        Thread {
            val list = PlaylistRepository.fetchAll(this)
            runOnUiThread { if (list.isNotEmpty()) setChannels(list) }
        }.start()
    }

    private fun setChannels(list: List<Channel>) {
        loaded = list
        refreshLists()
    }

    /** Rebuilds All, Favorites and the categories after a load, a hide, a favourite or a reorder. */
    private fun refreshLists() {
        val visible = loaded.filterNot { Prefs.isHidden(this, it.name) }
        val favs = Prefs.favorites(this)
        ChannelStore.channels = Prefs.applyChannelOrder(visible, Prefs.customOrder(this, "All"))
        ChannelStore.favoriteChannels = Prefs.applyChannelOrder(
            ChannelStore.channels.filter { it.id in favs }, Prefs.customOrder(this, "Favorites"))
        val groups = ChannelStore.channels.groupBy { groupOf(it) }.filterKeys { it.isNotEmpty() }
        val cats = listOf(Category(KEY_ALL, "All", ChannelStore.channels.size),
            Category(KEY_FAV, "Favorites", ChannelStore.favoriteChannels.size)) +
            groups.map { (g, l) -> Category(GROUP + g, g, l.size) }
        if (cats.none { it.key == categoryKey }) categoryKey = KEY_ALL
        catAdapter.update(cats, categoryKey)
        showChannels()
    }

    // A custom playlist's channels show under the playlist's name.
    private fun groupOf(ch: Channel): String = Prefs.customPlaylistName(this, ch.source) ?: ch.group

    private fun showChannels() {
        ChannelStore.currentList = when (categoryKey) {
            KEY_ALL -> ChannelStore.channels
            KEY_FAV -> ChannelStore.favoriteChannels
            else -> ChannelStore.channels.filter { GROUP + groupOf(it) == categoryKey }
        }
        ChannelStore.currentListLabel = when (categoryKey) {
            KEY_ALL -> "All"
            KEY_FAV -> "Favorites"
            else -> categoryKey.removePrefix(GROUP)
        }
        val adapter = PlayerChannelAdapter(ChannelStore.currentList, Prefs.lastChannelId(this),
            { ch, _ -> play(ch) }, { showChannelMenu(it) })
        channelAdapter = adapter
        rvChannels.adapter = ConcatAdapter(eventsHeader, adapter)
    }

    private fun play(ch: Channel) {
        ChannelStore.currentChannel = ch
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    private fun showChannelMenu(ch: Channel) {
        val fav = if (Prefs.isFavorite(this, ch.id)) "Remove from Favorites" else "Add to Favorites"
        AlertDialog.Builder(this)
            .setTitle(ch.name)
            .setItems(arrayOf("Play", fav, "Hide channel")) { _, which ->
                when (which) {
                    0 -> play(ch)
                    1 -> { Prefs.toggleFavorite(this, ch.id); refreshLists() }
                    else -> { Prefs.hideChannel(this, ch.name); refreshLists() }
                }
            }
            .show()
    }

    private fun showEvents(events: List<EventsChecker.Event>) {
        eventAdapter.update(events)
        eventsHeader.setActive(events.isNotEmpty())
    }

    // Plays the first of the event's channels that the list holds.
    private fun playEvent(e: EventsChecker.Event) {
        e.channels.firstNotNullOfOrNull { name ->
            ChannelStore.channels.firstOrNull { it.name.equals(name, ignoreCase = true) }
        }?.let { play(it) }
    }

    private fun showNotice(text: String) {
        val bar = findViewById<TextView>(R.id.noticeBar)
        bar.text = text
        bar.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun showAd(cfg: AdChecker.AdConfig) {
        val banner = findViewById<ImageView>(R.id.adHomeBanner)
        val shown = cfg.enabled && cfg.image.isNotEmpty()
        banner.visibility = if (shown) View.VISIBLE else View.GONE
        if (!shown) return
        Glide.with(banner).load(cfg.image).into(banner)
        banner.setOnClickListener { openLink(cfg.url) }
    }

    private fun openLink(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(this, "Unable to open the link on this device.", Toast.LENGTH_LONG).show()
        }
    }

    private companion object {
        const val KEY_ALL = "all"
        const val KEY_FAV = "favorites"
        const val GROUP = "group:"
    }
}
