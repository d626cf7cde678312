/*
 * Shows categories as selectable, focusable rows and reports the chosen one through onSelect.
 * Selection is tracked by key in selectedKey. selectedView caches the row currently marked
 * selected, so select() can clear that row without rebinding the list. update() replaces both the
 * list and the key, and forgets the cached view. Clicks and focus gains both go through select(),
 * so every row that gains focus also fires onSelect.
 */
package com.solvifen.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvifen.app.R
import com.solvifen.app.data.stableItemId

class CategoryAdapter(
    private var items: List<Category>,
    private var selectedKey: String,
    private val onSelect: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tv: TextView = v.findViewById(R.id.tvCat)
        val count: TextView = v.findViewById(R.id.tvCatCount)
    }

    // Stable ids by category key.
    init { setHasStableIds(true) }
    /**
     * The id is derived from the key with a "cat:" prefix, so a row keeps the same id across
     * update() as long as its key is unchanged.
     */
    override fun getItemId(position: Int): Long = stableItemId("cat:" + items[position].key)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))

    override fun getItemCount() = items.size

    // View of the selected row, to deselect it without walking the list.
    private var selectedView: View? = null

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        holder.tv.text = c.label
        holder.count.text = c.count.toString()
        holder.itemView.isSelected = (c.key == selectedKey)
        if (c.key == selectedKey) selectedView = holder.itemView

        holder.itemView.setOnClickListener { select(c, holder.itemView) }
        // On gaining focus the cell grows and its category is selected.
        val f = if (holder.itemView.isFocused) 1.08f else 1f
        // The scale is reset on every bind because a recycled view may still carry the 1.08 scale
        // left over from a previously focused row.
        holder.itemView.scaleX = f; holder.itemView.scaleY = f
        holder.itemView.setOnFocusChangeListener { v, focused ->
            try {
                v.animate().scaleX(if (focused) 1.08f else 1f)
                                .scaleY(if (focused) 1.08f else 1f).setDuration(120).start()
            } catch (_: Exception) {}
            if (focused) select(c, v)
        }
    }
    private fun select(cat: Category, view: View) {
        if (cat.key != selectedKey) {
            // Deselect the old one + select the new one.
            val prev = selectedView
            if (prev != null && prev != view) prev.isSelected = false
            selectedKey = cat.key
            view.isSelected = true
        }
        // selectedView is stored and onSelect is called even when the key is unchanged, so
        // clicking or refocusing the already selected row still notifies the caller.
        selectedView = view
        onSelect(cat)
    }

    fun update(newItems: List<Category>, sel: String) {
        items = newItems
        selectedKey = sel
        selectedView = null  // new state: forget the old view
        notifyDataSetChanged()
    }
}
