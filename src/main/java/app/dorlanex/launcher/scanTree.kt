/*
 * Scans a tree URI for games; any exception in the scan yields an empty list, like a tree with no
 * games.
 */
package app.dorlanex.launcher

import android.content.Context
import android.net.Uri
import app.dorlanex.launcher.data.GameScanner
import app.dorlanex.launcher.ui.Game

suspend fun scanTree(ctx: Context, tree: Uri): List<Game> = runCatching {
    GameScanner.scan(ctx, tree)
}.getOrElse { emptyList() }
