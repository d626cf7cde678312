/*
 * Binds event rows in either the compact pill layout or the full layout. Each row shows a title,
 * an optional subtitle, a live badge and a meta line built from the event's time and channel
 * names. Tapping a row passes its event to onClick. update() swaps the list and redraws every row,
 * but skips the redraw when the new list equals the current one.
 */
package com.solvifen.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvifen.app.R
import com.solvifen.app.data.EventsChecker

class EventAdapter(
    private var items: List<EventsChecker.Event>,
    // compact=true -> uses the pill layout (item_event_compact).
    // false (default) -> the item_event layout.
    private val compact: Boolean = false,
    private val onClick: (EventsChecker.Event) -> Unit
) : RecyclerView.Adapter<EventAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tvEventTitle)
        val subtitle: TextView = v.findViewById(R.id.tvEventSubtitle)
        val meta: TextView = v.findViewById(R.id.tvEventMeta)
        val badge: TextView = v.findViewById(R.id.tvLiveBadge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(
            LayoutInflater.from(parent.context).inflate(
                if (compact) R.layout.item_event_compact else R.layout.item_event,
                parent, false
            )
        )
    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val e = items[position]
        holder.title.text = e.title
        if (e.subtitle.isNotEmpty()) {
            holder.subtitle.text = e.subtitle
            holder.subtitle.visibility = View.VISIBLE
        } else {
            holder.subtitle.visibility = View.GONE
        }
        // Badge visible only when the event is live.
        holder.badge.visibility = if (e.live) View.VISIBLE else View.GONE
        // Example meta line: time "20:00" with channels [A, B] gives "20:00  ·  A, B". With no
        // time it is just "A, B", and with neither a time nor channels it is empty.
        val sb = StringBuilder()
        if (e.time.isNotEmpty()) sb.append(e.time)
        if (e.channels.isNotEmpty()) {
            if (sb.isNotEmpty()) sb.append("  ·  ")
            sb.append(e.channels.joinToString(", "))
        }
        holder.meta.text = sb.toString()
        holder.itemView.setOnClickListener { onClick(e) }
    }

    fun update(newItems: List<EventsChecker.Event>) {
        // The lists are compared with ==, so a list whose elements are all equal to the current
        // ones causes no notifyDataSetChanged() call.
        if (newItems == items) return
        items = newItems
        notifyDataSetChanged()
    }
}
