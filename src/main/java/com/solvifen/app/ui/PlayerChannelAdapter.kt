/*
 * Shows channels as rows in the player's channel list and highlights the row whose id matches
 * playingId. Each bind fills one row's text and images and wires tap and long-press to the
 * constructor callbacks. refreshPlaying changes the playing id and redraws only the rows it
 * affects.
 */
package com.solvifen.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solvifen.app.R
import com.solvifen.app.data.Channel
import com.solvifen.app.data.ChannelStore
import com.solvifen.app.data.channelColor
import com.solvifen.app.data.channelInitials
import com.solvifen.app.data.proxiedLogoUrl

/** Channel list shown inside the player. */
class PlayerChannelAdapter(
    private var items: List<Channel>,
    private var playingId: String?,
    private val onClick: (Channel, Int) -> Unit,
    private val onLongClick: (Channel) -> Unit = {}
) : RecyclerView.Adapter<PlayerChannelAdapter.VH>() {

    // Finds each child view once, when the row is inflated, so a rebind only sets values.
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.prowRoot)
        val num: TextView = view.findViewById(R.id.tvPNum)
        val initials: TextView = view.findViewById(R.id.tvPInitials)
        val logo: ImageView = view.findViewById(R.id.ivPLogo)
        val name: TextView = view.findViewById(R.id.tvPName)
        val group: TextView = view.findViewById(R.id.tvPGroup)
        val playingTag: TextView = view.findViewById(R.id.tvPPlaying)
        val quality: TextView = view.findViewById(R.id.tvPQuality)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_player_channel, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val ch = items[position]
        val playing = ch.id == playingId
        val n = ChannelStore.activeNumberOf(ch)
        // Shows the store's number when it is positive, otherwise the 1-based position; for
        // example, a non-positive number at position 4 shows "5".
        h.num.text = (if (n > 0) n else position + 1).toString()
        h.name.text = ch.name
        // Show the channel's category, falling back to "Live TV".
        h.group.text = ch.group.ifEmpty { "Live TV" }
        h.root.isSelected = playing
        h.playingTag.visibility = if (playing) View.VISIBLE else View.GONE
        // Rows are recycled, so a null tag must hide the label here, or the row would keep the
        // previous channel's quality text.
        val q = channelQualityTag(ch)
        if (q != null) { h.quality.text = q; h.quality.visibility = View.VISIBLE }
        else h.quality.visibility = View.GONE

        h.initials.background = null
        h.initials.setTextColor(channelColor(ch.name))
        h.initials.text = channelInitials(ch.name)
        // With a logo URL, Glide loads it and, if that load fails, falls back to the proxied URL.
        // Without one, clearing the request and the drawable stops a recycled row from showing an
        // earlier channel's logo.
        if (ch.logo.isNotBlank()) {
            Glide.with(h.logo).load(ch.logo).liteLogoSize()
                .error(Glide.with(h.logo).load(proxiedLogoUrl(ch.logo)).liteLogoSize())
                .into(h.logo)
        } else { Glide.with(h.logo).clear(h.logo); h.logo.setImageDrawable(null) }
        // The lambda captures the position at bind time, and that is the index onClick receives.
        h.root.setOnClickListener { onClick(ch, position) }
        h.root.setOnLongClickListener { onLongClick(ch); true }
    }

    /** Move "Now Playing" off the previous channel and onto the new one. */
    fun refreshPlaying(playingId: String?) {
        if (this.playingId == playingId) return
        // The old index must be found before playingId is overwritten. For example, old id at
        // index 2 and new id at 5 redraws rows 2 and 5; an id not in the list gives -1 and is
        // skipped.
        val oldIndex = items.indexOfFirst { it.id == this.playingId }
        this.playingId = playingId
        val newIndex = items.indexOfFirst { it.id == playingId }
        if (oldIndex >= 0) notifyItemChanged(oldIndex)
        if (newIndex >= 0 && newIndex != oldIndex) notifyItemChanged(newIndex)
    }
}
