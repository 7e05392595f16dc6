/*
 * Reads one game from the given uri through the scanner, or null.
 */
package app.dorlanex.launcher

import android.content.Context
import android.net.Uri

import app.dorlanex.launcher.data.GameScanner
import app.dorlanex.launcher.ui.Game

suspend fun Context.findGame(uri: Uri): Game? = GameScanner.readSingle(this, uri)
