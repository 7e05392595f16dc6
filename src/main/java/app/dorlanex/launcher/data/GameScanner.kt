/*
 * Finds GameCube disc images in a folder granted through the Storage Access Framework, or checks a
 * single picked file. scan walks the tree, keeps files whose extension is in EXT, and passes each
 * to header, which turns a file into a Game only if its header holds MAGIC. readSingle uses the
 * same header routine for one picked file. problemWith returns a user-facing reason a file is
 * unusable, or null.
 */
package app.dorlanex.launcher.data

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import app.dorlanex.launcher.ui.Game
import java.io.FileInputStream
import java.nio.ByteBuffer

/** Scans a picked folder for GameCube disc images. */
object GameScanner {
    /**
     * Extensions are matched after lowercasing, so "GAME.ISO" also matches.
     */
    private val EXT = setOf("iso", "gcm", "rvz")
    // GameCube disc magic word, found at offset 0x1C of the disc header
    private val MAGIC = byteArrayOf(0xC2.toByte(), 0x33, 0x9F.toByte(), 0x3D)

    /** Why one picked file can not be used, or null when it is good (cheap header peek) */
    fun problemWith(ctx: Context, uri: Uri): String? = try {
        // A null descriptor makes !! throw, and the catch turns that into the "cannot be opened"
        // message.
        ctx.contentResolver.openFileDescriptor(uri, "r")!!.use { pfd ->
            // a negative size means the provider can not report one, so the
            // image has to be copied to local storage first
            if (pfd.statSize < 0) return "Copy the disc image to the phone's storage and choose it again."
            FileInputStream(pfd.fileDescriptor).channel.use { ch ->
                val buf = ByteBuffer.allocate(32)
                // Reads until 32 bytes arrive or read returns 0 or -1; a shorter file leaves zeros
                // in the buffer, so the magic check fails.
                while (buf.hasRemaining() && ch.read(buf) > 0) {}
                val b = buf.array()
                val start = String(b, 0, 4, Charsets.US_ASCII)
                when {
                    // Compressed formats are checked before the magic, so they get their own
                    // message instead of "not a GameCube disc image".
                    start.startsWith("RVZ") || start.startsWith("WIA") || start == "CISO" ->
                        "Compressed images (RVZ, CISO) are not supported yet.  Convert it to ISO first."
                    !b.copyOfRange(0x1C, 0x20).contentEquals(MAGIC) ->
                        "This is not a GameCube disc image."
                    else -> null
                }
            }
        }
    } catch (_: Throwable) {
        "The disc image cannot be opened.  Choose it again."
    }

    fun scan(ctx: Context, tree: Uri): List<Game> {
        val out = mutableListOf<Game>()
        val root = DocumentsContract.getTreeDocumentId(tree)
        walk(tree, ctx, out, root, 0)
        // Sorting on the lowercased title puts "abc" and "Abd" next to each other.
        return out.sortedBy { it.title.lowercase() }
    }

    private fun walk(tree: Uri, ctx: Context, out: MutableList<Game>, docId: String, depth: Int) {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val cols = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        ctx.contentResolver.query(children, cols, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0)
                // Entries with no display name are skipped.
                val name = c.getString(1) ?: continue
                val mime = c.getString(2)
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                    // The root is depth 0, so subfolders are searched two levels below it and no
                    // deeper.
                    if (depth < 2) walk(tree, ctx, out, id, depth + 1)
                    continue
                }
                // A name without a dot yields "", which is never in EXT.
                if (name.substringAfterLast('.', "").lowercase() !in EXT) continue
                val uri = DocumentsContract.buildDocumentUriUsingTree(tree, id)
                header(ctx, uri, name)?.let(out::add)
            }
        }
    }

    /** Reads just the header of one picked disc image. */
    fun readSingle(ctx: Context, uri: Uri): Game? = try {
        val name = ctx.contentResolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: (uri.lastPathSegment ?: "")
        header(ctx, uri, name)
    } catch (_: Throwable) {
        null
    }

    private fun header(ctx: Context, uri: Uri, name: String): Game? = try {
        ctx.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
            FileInputStream(pfd.fileDescriptor).channel.use { ch ->
                // RVZ files keep the disc header at offset 0x58
                val hdrOff = if (name.endsWith(".rvz", true)) 0x58L else 0L
                val buf = ByteBuffer.allocate(96)
                ch.position(hdrOff)
                // A single read may fill fewer than 96 bytes; unread bytes stay zero.
                ch.read(buf)
                val b = buf.array()
                if (!b.copyOfRange(0x1C, 0x20).contentEquals(MAGIC)) return null
                val id = String(b, 0x00, 6, Charsets.US_ASCII)
                // The title is the 0x40 bytes from offset 0x20, with trailing NULs and spaces
                // trimmed; if empty, "Foo.iso" gives "Foo".
                val rawTitle = String(b, 0x20, 0x40, Charsets.ISO_8859_1).trimEnd('\u0000', ' ')
                Game(id, rawTitle.ifEmpty { name.substringBeforeLast('.') }, uri)
            }
        }
    } catch (_: Throwable) {
        // A missing descriptor, a wrong magic or any exception all give null, so the file is left
        // out.
        null
    }
}
