package com.solvifen.app.data

/** A playlist the user added in settings: its display name and M3U url. */
data class CustomPlaylist(val name: String, val url: String)
