/*
 * Binds channels to portrait list rows and marks the playing one with an equalizer view in place
 * of the live dot. A row also shows a link count when the channel has more than one link.
 * refreshPlaying moves the mark by redrawing only the old and new rows. setItems swaps the whole
 * list and playing id at once.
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

/** Minimal portrait channel list row (#/status, initial/logo, name, tag, play state). */
class PortraitChannelAdapter(
    private var items: List<Channel>,
    private var playingId: String?,
    private val onClick: (Channel, Int) -> Unit,
    private val onLongClick: (Channel) -> Unit = {}
) : RecyclerView.Adapter<PortraitChannelAdapter.VH>() {

    // Looks up each child view once per inflated row, so binding only assigns values.
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.prowRoot)
        val num: TextView = view.findViewById(R.id.tvPNum)
        val initials: TextView = view.findViewById(R.id.tvPInitials)
        val logo: ImageView = view.findViewById(R.id.ivPLogo)
        val name: TextView = view.findViewById(R.id.tvPName)
        val group: TextView = view.findViewById(R.id.tvPGroup)
        val links: TextView = view.findViewById(R.id.tvPLinks)
        val playingTag: TextView = view.findViewById(R.id.tvPPlaying)
        val dot: View = view.findViewById(R.id.dotLive)
        val eq: View = view.findViewById(R.id.eqPlaying)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_portrait_channel, parent, false))

    override fun getItemCount() = items.size

    /** The backing list. */
    fun itemsRef(): List<Channel> = items

    override fun onBindViewHolder(h: VH, position: Int) {
        val ch = items[position]
        val playing = ch.id == playingId
        val n = ChannelStore.activeNumberOf(ch)
        // A positive store number wins; otherwise the row shows position + 1, so the first row
        // with no number reads "1".
        h.num.text = (if (n > 0) n else position + 1).toString()
        h.name.text = ch.name
        h.group.text = ch.group.ifEmpty { "Live TV" }
        h.root.isSelected = playing
        // The dot and the equalizer are always opposite: a playing row hides the dot and shows the
        // equalizer.
        h.dot.visibility = if (playing) View.GONE else View.VISIBLE
        h.eq.visibility = if (playing) View.VISIBLE else View.GONE
        h.playingTag.visibility = if (playing) View.VISIBLE else View.GONE
        // A count of 0 or 1 hides the label. For example, three links show "3 links". The explicit
        // hide clears text left on a recycled row.
        val linkCount = ch.links().size
        if (linkCount > 1) { h.links.text = "$linkCount links"; h.links.visibility = View.VISIBLE }
        else h.links.visibility = View.GONE

        h.initials.background = null
        h.initials.setTextColor(channelColor(ch.name))
        h.initials.text = channelInitials(ch.name)
        // Loads the logo URL and falls back to the proxied URL on error. A blank logo clears any
        // pending request and image, so a reused row shows only the initials.
        if (ch.logo.isNotBlank()) {
            Glide.with(h.logo).load(ch.logo).liteLogoSize()
                .error(Glide.with(h.logo).load(proxiedLogoUrl(ch.logo)).liteLogoSize())
                .into(h.logo)
        } else { Glide.with(h.logo).clear(h.logo); h.logo.setImageDrawable(null) }
        h.root.setOnClickListener { onClick(ch, position) }
        h.root.setOnLongClickListener { onLongClick(ch); true }
    }

    /** Move the "now playing" mark off the previous channel and onto the new one. */
    fun refreshPlaying(playingId: String?) {
        // If the id is unchanged, the method returns without redrawing anything.
        if (this.playingId == playingId) return
        // Taken before the field changes. When the old id is missing from the list, only the new
        // row is redrawn, and when the new id is missing, only the old row is.
        val oldIndex = items.indexOfFirst { it.id == this.playingId }
        this.playingId = playingId
        val newIndex = items.indexOfFirst { it.id == playingId }
        if (oldIndex >= 0) notifyItemChanged(oldIndex)
        if (newIndex >= 0 && newIndex != oldIndex) notifyItemChanged(newIndex)
    }

    /** Replace the list and the playing id, then redraw everything. */
    fun setItems(newItems: List<Channel>, playing: String?) {
        items = newItems
        playingId = playing
        // Rebinds every visible row, because the new list may differ in any position.
        notifyDataSetChanged()
    }
}
