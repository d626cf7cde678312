package com.solvifen.app.data

// ─── Shared in-memory store ───────────────────────────────────────────────────

object ChannelStore {
    var channels: List<Channel> = emptyList()        // full catalog (numbering)
    var favoriteChannels: List<Channel> = emptyList() // favorites
    var currentList: List<Channel> = emptyList()     // the active list
    var currentListLabel = ""                        // "Favorites" switches numbering to favorites
    var currentChannel: Channel? = null
    var currentIndex = 0

    /** List that channel numbers follow: favorites when the Favorites list is active. */
    fun activeNumbering(): List<Channel> =
        if (currentListLabel == "Favorites") favoriteChannels else channels

    /** 1-based channel number within the active numbering; 0 if absent. */
    fun activeNumberOf(ch: Channel): Int {
        // Matched by id, so a copy of a channel with the same id still gets its number.
        val i = activeNumbering().indexOfFirst { it.id == ch.id }
        return if (i >= 0) i + 1 else 0
    }

    /**
     * Always numbers within the full catalog and ignores the Favorites switch. Returns 0 when the
     * channel is absent.
     */
    fun numberOf(ch: Channel): Int {
        val i = channels.indexOfFirst { it.id == ch.id }
        return if (i >= 0) i + 1 else 0
    }
}
