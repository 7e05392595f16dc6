/*
 * Loads a game's stored cover, looked up by its id.
 */
package app.dorlanex.launcher

import android.content.Context

import app.dorlanex.launcher.data.Covers
import app.dorlanex.launcher.ui.Game

suspend fun Context.loadCover(game: Game) = Covers.load(this, game.id)
