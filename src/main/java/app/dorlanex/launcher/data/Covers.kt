package app.dorlanex.launcher.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/** Custom covers: user photos stored as files in app storage. */
object Covers {

    private const val MAX_SIDE = 1024

    private fun file(ctx: Context, id: String): File {
        val dir = File(ctx.filesDir, "covers").also { it.mkdirs() }
        // Only letters and digits are kept, so the name cannot leave the covers directory; ids
        // differing only in other characters share one file.
        return File(dir, id.filter(Char::isLetterOrDigit) + ".jpg")
    }

    /** The saved cover, or null when none was chosen. */
    fun load(ctx: Context, id: String): Bitmap? {
        val f = file(ctx, id)
        if (!f.isFile) return null
        return runCatching { BitmapFactory.decodeFile(f.path) }.getOrNull()
    }

    /** Copy a picked photo into app storage, downscaled to a sane size. */
    fun save(ctx: Context, id: String, uri: Uri): Boolean = runCatching {
        // Decode bounds first, then downsample instead of loading a huge
        // photo into memory.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, bounds)
        }
        var sample = 1
        // Power-of-two sampling stops once the long side is at most 2048: a 5000-pixel photo gets
        // sample 4, decoding 1250.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE * 2) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        var bmp = ctx.contentResolver.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, opts)
        } ?: return false

        // Exact final shrink: 1250 gives scale 0.82 to reach 1024; smaller images are kept
        // unscaled.
        val scale = MAX_SIDE / maxOf(bmp.width, bmp.height).toFloat()
        if (scale < 1f) {
            bmp = Bitmap.createScaledBitmap(
                bmp,
                (bmp.width * scale).toInt(),
                (bmp.height * scale).toInt(),
                true,
            )
        }
        file(ctx, id).outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        true
    }.getOrDefault(false)
}
