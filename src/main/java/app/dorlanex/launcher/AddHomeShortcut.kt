/*
 * Loads a game's cover off the main thread and adds a home screen shortcut with it, using the
 * given name and the game's uri, and shows a toast if this fails.
 */
package app.dorlanex.launcher

import android.content.Context
import android.widget.Toast

import app.dorlanex.launcher.data.Covers
import app.dorlanex.launcher.data.HomeShortcut
import app.dorlanex.launcher.ui.Game

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Context.addHomeShortcut(game: Game, name: String) {
    val picture = withContext(Dispatchers.IO) { Covers.load(this@addHomeShortcut, game.id) }
    // A missing cover skips the shortcut call entirely and goes straight to the toast.
    if (picture == null || !HomeShortcut.add(this, game.id, name, picture, game.uri)) {
        Toast.makeText(this, "The home screen icon could not be added.", Toast.LENGTH_LONG).show()
    }
}
