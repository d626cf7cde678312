/*
 * Plays ChannelStore.currentChannel full-screen through the shared PlayerHolder and lets the user
 * switch links, quality, resize mode and channel. PlayerHolder reports back through three
 * callbacks set in onCreate: link changed, error and format changed. onDestroy clears them before
 * detaching the view. play updates ChannelStore and the last-played preference before handing the
 * channel to PlayerHolder, so this list and the home screen mark the same row. A 60-second
 * heartbeat runs only between onResume and onPause.
 */
package com.solvifen.app.ui

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvifen.app.R
import com.solvifen.app.data.Channel
import com.solvifen.app.data.ChannelStore
import com.solvifen.app.data.Prefs
import com.solvifen.app.data.StatsReporter
import com.solvifen.app.player.PlayerHolder
import kotlin.math.roundToInt

/**
 * Full-screen player for [ChannelStore.currentChannel]: link chips, link and quality controls,
 * screen mode, and the current list to change channel.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var chips: LinearLayout
    private lateinit var tvError: TextView
    /**
     * Only one of the two adapters is set at a time, matching the portrait preference.
     */
    private var listAdapter: PlayerChannelAdapter? = null
    private var portraitAdapter: PortraitChannelAdapter? = null
    private val handler = Handler(Looper.getMainLooper())

    // A heartbeat ping at each interval while a channel is playing.
    private val heartbeat = object : Runnable {
        override fun run() {
            val ch = PlayerHolder.currentChannel
            // Reports only while a channel is set and the player is playing, but reschedules
            // itself either way.
            if (ch != null && PlayerHolder.player?.isPlaying == true) StatsReporter.heartbeat(this@PlayerActivity, ch.name)
            // The loop ends only when onPause removes the callback.
            handler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.fullPlayer)
        chips = findViewById(R.id.linkChips)
        tvError = findViewById(R.id.tvError)
        PlayerHolder.attach(this, playerView)
        // Marks the chip of whichever link PlayerHolder reports as current.
        PlayerHolder.onLinkChanged = { markChip(it) }
        // play hides this message again when the next channel starts.
        PlayerHolder.onError = { name ->
            tvError.text = "$name: no working link"
            tvError.visibility = View.VISIBLE
        }
        PlayerHolder.onFormatChanged = { showFormats() }

        findViewById<View>(R.id.btnPrev).setOnClickListener { PlayerHolder.cycleLink(-1) }
        findViewById<View>(R.id.btnNext).setOnClickListener { PlayerHolder.cycleLink(1) }
        findViewById<View>(R.id.btnQuality).setOnClickListener { showQualityDialog() }
        findViewById<View>(R.id.btnScreen).setOnClickListener {
            // The stored mode cycles 0, 1, 2, 0; applyScreenMode picks its label by position, so
            // the value must stay within 0..2.
            Prefs.setScreenMode(this, (Prefs.screenMode(this) + 1) % 3)
            applyScreenMode()
        }
        findViewById<View>(R.id.btnOrient).setOnClickListener {
            // Toggling swaps which of the two lists is visible and builds a fresh adapter for it.
            Prefs.setPortraitMode(this, !Prefs.portraitMode(this))
            showChannelList()
        }
        findViewById<RecyclerView>(R.id.rvPlayerChannels).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvPortraitChannels).layoutManager = LinearLayoutManager(this)
        applyScreenMode()
        showChannelList()
        // Without a current channel, the screen opens with nothing playing.
        ChannelStore.currentChannel?.let { play(it) }
    }

    override fun onResume() {
        super.onResume()
        PlayerHolder.resume()
        // The first ping comes one full interval after resuming.
        handler.postDelayed(heartbeat, HEARTBEAT_MS)
    }

    override fun onPause() {
        handler.removeCallbacks(heartbeat)
        PlayerHolder.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // PlayerHolder outlives this activity, so its callbacks are cleared before they can touch
        // destroyed views.
        PlayerHolder.onLinkChanged = null
        PlayerHolder.onError = null
        PlayerHolder.onFormatChanged = null
        PlayerHolder.detach(playerView)
        super.onDestroy()
    }

    private fun play(ch: Channel) {
        ChannelStore.currentChannel = ch
        // Becomes -1 when the channel is not in the current list.
        ChannelStore.currentIndex = ChannelStore.currentList.indexOfFirst { it.id == ch.id }
        // onResume of the home screen reads this id to highlight the row.
        Prefs.setLastChannelId(this, ch.id)
        tvError.visibility = View.GONE
        // Chips are built before PlayerHolder.play, so onLinkChanged finds a chip to mark.
        showChips(ch)
        PlayerHolder.play(this, ch)
        listAdapter?.refreshPlaying(ch.id)
        portraitAdapter?.refreshPlaying(ch.id)
    }

    // One chip per link; the one loading or playing is selected.
    private fun showChips(ch: Channel) {
        chips.removeAllViews()
        ch.links().indices.forEach { i ->
            chips.addView(TextView(this).apply {
                text = ch.linkLabel(i)
                setTextColor(Color.WHITE)
                setBackgroundResource(R.drawable.bg_chip)
                setPadding(24, 8, 24, 8)
                setOnClickListener { PlayerHolder.switchToLink(i) }
            })
        }
    }

    private fun markChip(index: Int) {
        // Exactly the chip at index is selected; an index out of range selects none.
        for (i in 0 until chips.childCount) chips.getChildAt(i).isSelected = i == index
    }

    private fun showFormats() {
        val video = PlayerHolder.currentVideoFormat()
        val audio = PlayerHolder.currentAudioFormat()
        // Missing or zero values hide the pill; for example, a frame rate of 29.97 gives "30 fps",
        // and audio/mp4a-latm with 2 channels gives "mp4a-latm 2ch".
        showPill(R.id.zapPillRes, video?.height?.takeIf { it > 0 }?.let { "${it}p" })
        showPill(R.id.zapPillFps, video?.frameRate?.takeIf { it > 0 }?.let { "${it.roundToInt()} fps" })
        showPill(R.id.zapPillAudio, audio?.let { "${it.sampleMimeType?.substringAfter('/') ?: "audio"} ${it.channelCount}ch" })
    }

    private fun showPill(id: Int, text: String?) {
        val pill = findViewById<TextView>(id)
        pill.text = text.orEmpty()
        // A null text hides the pill and also empties its text.
        pill.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    private fun showQualityDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_quality, null)
        val dialog = AlertDialog.Builder(this).setTitle("Quality").setView(view).create()
        // Each row ties a row view, its tick and a quality constant; unselected ticks are
        // invisible rather than gone, so the rows keep their layout.
        listOf(
            Triple(R.id.rowQualityAuto, R.id.tickQualityAuto, Prefs.QUALITY_AUTO),
            Triple(R.id.rowQualityLow, R.id.tickQualityLow, Prefs.QUALITY_LOW),
            Triple(R.id.rowQualityMedium, R.id.tickQualityMedium, Prefs.QUALITY_MEDIUM),
            Triple(R.id.rowQualityHigh, R.id.tickQualityHigh, Prefs.QUALITY_HIGH),
        ).forEach { (row, tick, mode) ->
            view.findViewById<View>(tick).visibility =
                if (Prefs.qualityMode(this) == mode) View.VISIBLE else View.INVISIBLE
            view.findViewById<View>(row).setOnClickListener {
                // The tapped mode is applied through PlayerHolder and the dialog closes at once.
                PlayerHolder.setQualityMode(this, mode)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun applyScreenMode() {
        val mode = Prefs.screenMode(this)
        // Any other stored mode falls back to fit.
        playerView.resizeMode = when (mode) {
            Prefs.SCREEN_STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            Prefs.SCREEN_CROP -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        findViewById<Button>(R.id.btnScreen).text = listOf("Fit", "Stretch", "Crop")[mode]
    }

    // The current list, as rows or, in portrait mode, as portrait rows.
    private fun showChannelList() {
        // Only the visible list gets an adapter; the other adapter field is set to null.
        val portrait = Prefs.portraitMode(this)
        val playing = ChannelStore.currentChannel?.id
        val rows = findViewById<RecyclerView>(R.id.rvPlayerChannels)
        val portraitRows = findViewById<RecyclerView>(R.id.rvPortraitChannels)
        rows.visibility = if (portrait) View.GONE else View.VISIBLE
        portraitRows.visibility = if (portrait) View.VISIBLE else View.GONE
        listAdapter = if (portrait) null else
            PlayerChannelAdapter(ChannelStore.currentList, playing, { ch, _ -> play(ch) }).also { rows.adapter = it }
        portraitAdapter = if (!portrait) null else
            PortraitChannelAdapter(ChannelStore.currentList, playing, { ch, _ -> play(ch) }).also { portraitRows.adapter = it }
    }

    private companion object {
        const val HEARTBEAT_MS = 60_000L
    }
}
