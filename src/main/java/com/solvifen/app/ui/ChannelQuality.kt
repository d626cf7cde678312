package com.solvifen.app.ui

import com.solvifen.app.data.Channel

/** Extracts the quality tag (FHD/HD/SD) from the channel's labels.
 *  null if it cannot be deduced. */
fun channelQualityTag(ch: Channel): String? {
    // Labels are joined, so one FHD label decides the tag for the whole channel.
    val txt = ch.linkLabels.joinToString(" ").uppercase()
    return when {
        // FHD must be tested before HD, since "FHD" also contains "HD".
        txt.contains("FHD") || txt.contains("1080") -> "FHD"
        txt.contains("HD") || txt.contains("720") -> "HD"
        txt.contains("SD") || txt.contains("480") || txt.contains("360") -> "SD"
        else -> null
    }
}

/** The highest-quality link label (FHD > HD > SD), or null if none indicates one. */
fun channelBestLinkLabel(ch: Channel): String? {
    var best: String? = null
    var bestRank = 0
    for (raw in ch.linkLabels) {
        val label = raw.trim()
        if (label.isEmpty()) continue
        val u = label.uppercase()
        val rank = when {
            u.contains("FHD") || u.contains("1080") -> 3
            u.contains("HD") || u.contains("720") -> 2
            u.contains("SD") || u.contains("480") || u.contains("360") -> 1
            else -> 0
        }
        // Strict > keeps the first label of equal rank; rank-0 labels are never returned.
        if (rank > bestRank) { bestRank = rank; best = label }
    }
    return best
}
