/*
 * Reads the picked disc image on the IO dispatcher. If it parses as a game, it is published to the
 * UI state and its URI is remembered. Otherwise only an error message is shown, and the game and
 * preferences are left untouched.
 */
package app.dorlanex.launcher

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.dorlanex.launcher.ui.Game
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addDiscImage(prefs: SharedPreferences, uri: Uri, ctx: Context, discGame: MutableState<Game?>, message: MutableState<String?>) {
    val parsed = withContext(Dispatchers.IO) { ctx.findGame(uri) }
    if (parsed != null) {
        discGame.value = parsed
        // Stored as a string under "disc"; apply() writes asynchronously, so this does not block
        // the caller.
        prefs.edit().putString("disc", uri.toString()).apply()
        message.value = "Disc image added: ${parsed.title}"
    } else {
        message.value = "This is not a GameCube disc image."
    }
}
