package app.dorlanex.launcher

import android.content.Context
import android.content.Intent
import android.widget.Toast

import app.dorlanex.launcher.data.GameScanner
import app.dorlanex.launcher.play.GameActivity
import app.dorlanex.launcher.ui.Game

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the game only when GameScanner reports no problem for its uri; a null result from
 * problemWith means launch.
 */
suspend fun Context.launchGame(game: Game) {
    // The game is checked off the main thread; a problem is shown instead of launching.
    val problem = withContext(Dispatchers.IO) { GameScanner.problemWith(this@launchGame, game.uri) }
    if (problem != null) {
        Toast.makeText(this, problem, Toast.LENGTH_LONG).show()
    } else {
        // The checked uri becomes the intent data, so GameActivity gets the same entry.
        startActivity(Intent(this, GameActivity::class.java).setData(game.uri))
    }
}
