package app.dorlanex.launcher.data

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Imports the game library: its header is checked against this app's
 * processor, and it is made read-only and renamed into place.
 */
object GameImporter {
    fun library(ctx: Context): File = File(File(ctx.filesDir, "game"), "libgame.so")

    /**
     * A null result means the library is installed.  Otherwise it is
     * the user-facing reason.
     */
    fun importLibrary(ctx: Context, uri: Uri): String? {
        val target = library(ctx)
        // Staging beside the target keeps the rename in one directory; the old library stays until
        // the checks pass.
        val staging = File(target.parentFile, "libgame.so.tmp")
        return try {
            target.parentFile?.mkdirs()
            staging.delete()

            val input = ctx.contentResolver.openInputStream(uri) ?: return "The file cannot be opened."
            input.use { source ->
                staging.outputStream().use { destination -> source.copyTo(destination, 65536) }
            }

            val head = ByteArray(ElfCheck.HEADER_BYTES)
            val read = staging.inputStream().use { it.read(head) }
            val machine = ElfCheck.machineFor(ctx.applicationInfo.nativeLibraryDir)
            // A read of -1 or fewer than 20 bytes becomes a short head, which fails the size test.
            ElfCheck.problem(head.copyOf(maxOf(read, 0)), machine)?.let {
                staging.delete()
                return it
            }

            if (!staging.setReadOnly()) return "The library could not be made read-only."
            // If the rename then fails, no library is left installed; a leftover staging file is
            // deleted by the next import.
            target.delete()
            if (!staging.renameTo(target)) return "The library could not be stored."
            null
        } catch (e: Exception) {
            staging.delete()
            "Import failed: ${e.message}"
        }
    }
}
