/*
 * Saves a picked image as a game's cover off the main thread, then loads it back; on success it
 * stores the bitmap under the game id and fills the shortcut name and target states.
 */
package app.dorlanex.launcher

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import app.dorlanex.launcher.data.Covers
import app.dorlanex.launcher.ui.Game

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyPickedCover(
    covers: SnapshotStateMap<String, ImageBitmap>,
    game: Game,
    context: Context,
    uri: Uri,
    shortcutName: MutableState<String>,
    shortcutFor: MutableState<Game?>,
) {
    val bmp = withContext(Dispatchers.IO) {
        // The load runs only after a successful save, so a failed save or an unloadable image
        // gives null and a toast.
        if (Covers.save(context, game.id, uri)) Covers.load(context, game.id) else null
    }
    if (bmp != null) {
        covers[game.id] = bmp.asImageBitmap()
        shortcutName.value = game.title
        shortcutFor.value = game
    } else {
        Toast.makeText(context, "This is not a picture.", Toast.LENGTH_LONG).show()
    }
}
