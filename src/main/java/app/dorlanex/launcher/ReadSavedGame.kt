package app.dorlanex.launcher

import android.content.Context
import android.net.Uri

import app.dorlanex.launcher.data.GameScanner
import app.dorlanex.launcher.ui.Game

/** Read the single entry a remembered game points at. */
suspend fun Context.readSavedGame(saved: String): Game? =
    GameScanner.readSingle(this, Uri.parse(saved))
