package app.dorlanex.launcher

import android.content.Context
import android.text.format.Formatter

import app.dorlanex.launcher.data.GameImporter

/** Setup's library line: whether a game library is imported, and its size. */
fun describeLibrary(ctx: Context): String {
    val library = GameImporter.library(ctx)
    return if (library.isFile) {
        "Game library installed (${Formatter.formatShortFileSize(ctx, library.length())})."
    } else {
        "No game library imported yet."
    }
}
