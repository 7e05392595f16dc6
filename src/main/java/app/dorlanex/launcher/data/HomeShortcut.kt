/*
 * Creates or refreshes a home-screen shortcut for one game, using a square icon built from the
 * game's picture. The add method builds the shortcut and then refreshes an already pinned one in
 * place or asks the launcher to pin it. Any error gives false.
 */
package app.dorlanex.launcher.data

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.net.Uri

import app.dorlanex.launcher.MainActivity

/**
 * Pins a game to the home screen with ShortcutManager; the shortcut id is "game-" + the game id,
 * and its intent carries the game's disc uri so that MainActivity opens that game.
 */
object HomeShortcut {
    private const val CANVAS = 432
    private const val PICTURE = 320

    fun add(ctx: Context, gameId: String, name: String, picture: Bitmap, disc: Uri): Boolean {
        return try {
            // The non-null assertion throws when the service is missing; the catch below turns
            // that into false.
            val sm = ctx.getSystemService(ShortcutManager::class.java)!!
            val shortcut = ShortcutInfo.Builder(ctx, "game-$gameId")
                .setShortLabel(name)
                .setIcon(Icon.createWithAdaptiveBitmap(iconFrom(picture)))
                .setIntent(Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_MAIN).setData(disc))
                .build()
            when {
                // Re-adding an already pinned game updates its label, icon and intent instead of
                // making a second pin request.
                sm.pinnedShortcuts.any { it.id == shortcut.id } -> sm.updateShortcuts(listOf(shortcut))
                !sm.isRequestPinShortcutSupported -> false
                else -> sm.requestPinShortcut(shortcut, null)
            }
        } catch (_: Throwable) {
            false
        }
    }

    private fun iconFrom(picture: Bitmap): Bitmap {
        // Center square crop: a 400x300 picture gives side 300 and src (50, 0, 350, 300).
        val side = minOf(picture.width, picture.height)
        val src = Rect(
            (picture.width - side) / 2, (picture.height - side) / 2,
            (picture.width + side) / 2, (picture.height + side) / 2,
        )
        val out = Bitmap.createBitmap(CANVAS, CANVAS, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Fills the border around the picture with the crop's top-left pixel colour.
        canvas.drawColor(picture.getPixel(src.left, src.top))
        // (432 - 320) / 2 = 56, so the picture covers 56..376 inside a 56-pixel border.
        val dst = (CANVAS - PICTURE) / 2
        canvas.drawBitmap(
            picture, src,
            Rect(dst, dst, dst + PICTURE, dst + PICTURE),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        return out
    }
}
