package com.solvifen.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvifen.app.R

class EventsHeaderAdapter(
    private val eventsAdapter: EventAdapter,
    private val onStripReady: (RecyclerView) -> Unit
) : RecyclerView.Adapter<EventsHeaderAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val strip: RecyclerView = v.findViewById(R.id.rvEvents)
    }

    private var active = false

    init { setHasStableIds(true) }

    // Items == 0 while the header is inactive. Once active, a single "strip" item
    // that holds the horizontal carousel of events.
    override fun getItemCount(): Int = if (active) 1 else 0

    // A single item: a fixed id.
    override fun getItemId(position: Int): Long = 0L

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val root = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_events_header, parent, false)
        val vh = VH(root)
        vh.strip.layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
        // The same EventAdapter instance is shared; it is attached to whichever strip is current.
        vh.strip.adapter = eventsAdapter
        // Called on creation and again on every bind, so the callback must accept repeated calls
        // with the same strip.
        onStripReady(vh.strip)
        return vh
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Reattaches the adapter if needed and reports the strip again.
        if (holder.strip.adapter !== eventsAdapter) holder.strip.adapter = eventsAdapter
        onStripReady(holder.strip)
    }

    /** Shows/hides the header by notifying the item's insertion or removal.
     *  Returns whether anything changed. */
    fun setActive(value: Boolean): Boolean {
        // No change means no notification and false.
        if (value == active) return false
        active = value
        // Position 0 is the only item, so insertion and removal animate instead of a full refresh.
        if (value) notifyItemInserted(0) else notifyItemRemoved(0)
        return true
    }
}
