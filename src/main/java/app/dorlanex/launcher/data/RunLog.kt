package app.dorlanex.launcher.data

import android.content.Context
import android.net.Uri
import android.os.Build

import java.io.File

/**
 * The game's run logs (run.log and the previous run's run.prev.log) in the
 * "run" directory, plus the one/two cores toggle kept there as a marker file.
 */
object RunLog {
    fun directory(ctx: Context): File = File(ctx.filesDir, "run")

    fun exists(ctx: Context): Boolean = File(directory(ctx), "run.log").isFile

    private fun singleCoreFile(ctx: Context) = File(directory(ctx), "single-core")

    /** True unless the single-core marker file exists (the default). */
    fun twoCores(ctx: Context): Boolean = !singleCoreFile(ctx).exists()

    /** Sets and persists the toggle; returns the state actually in effect afterwards. */
    fun setTwoCores(ctx: Context, on: Boolean): Boolean {
        try {
            // Delete or create failures are ignored. The return value re-reads the marker, so it
            // reports the real state.
            if (on) singleCoreFile(ctx).delete()
            else directory(ctx).run { mkdirs(); singleCoreFile(ctx).createNewFile() }
        } catch (_: Throwable) {
        }
        return twoCores(ctx)
    }

    /** Writes a device header plus all logs found to [uri]; null on success, else a (user facing) error. */
    fun save(ctx: Context, uri: Uri): String? = try {
        // "wt" truncates, so a longer earlier file leaves no trailing bytes.
        val out = ctx.contentResolver.openOutputStream(uri, "wt")
            ?: return "The file cannot be written."
        out.use { o ->
            o.write(
                ("device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} " +
                    "(API ${Build.VERSION.SDK_INT})\n").toByteArray()
            )
            for (name in listOf("run.log", "run.prev.log")) {
                val f = File(directory(ctx), name)
                // Missing logs are skipped. The device header is written even when neither log
                // exists.
                if (!f.isFile) continue
                o.write("\n===== $name =====\n".toByteArray())
                f.inputStream().use { it.copyTo(o) }
            }
        }
        null
    } catch (e: Exception) {
        "Saving failed: ${e.message}"
    }
}
