package app.dorlanex.launcher.ui

import android.net.Uri

/** A game entry: its id, display title and content URI. */
data class Game(
    val id: String,
    val title: String,
    val uri: Uri,
)
