package app.dorlanex.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import app.dorlanex.launcher.data.GameImporter
import app.dorlanex.stubs.LocalDocumentsProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Files the tests make, served like the phone's storage, and the picker's answers. */
object Fixtures {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    fun serveDocuments() {
        Robolectric.buildContentProvider(LocalDocumentsProvider::class.java)
            .create(ProviderInfo().apply { authority = LocalDocumentsProvider.AUTHORITY })
        // Android sets this; Robolectric leaves it null.
        ctx.applicationInfo.nativeLibraryDir = "/data/app/launcher/lib/arm64"
    }

    /** Writes a file under the provider's folder and gives its document uri. */
    fun document(path: String, bytes: ByteArray): Uri {
        File(ctx.cacheDir, "documents/$path").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        return documentUri(path)
    }

    fun documentUri(path: String): Uri = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, path)

    fun tree(path: String): Uri = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, path)

    /** A GameCube disc header: id at 0, magic at 0x1C, title at 0x20; [at] shifts it (RVZ keeps it at 0x58). */
    fun disc(id: String, title: String, at: Int = 0) = ByteArray(at + 0x400).also {
        id.toByteArray().copyInto(it, at)
        byteArrayOf(0xC2.toByte(), 0x33, 0x9F.toByte(), 0x3D).copyInto(it, at + 0x1C)
        title.toByteArray().copyInto(it, at + 0x20)
    }

    /** An ELF header: [wordSize] 1 or 2, [type] 3 for a shared object, [machine] e.g. 183 for arm64. */
    fun elf(wordSize: Int = 2, type: Int = 3, machine: Int = 183) = ByteArray(64).also {
        byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), wordSize.toByte(), 1).copyInto(it)
        it[16] = type.toByte()
        it[18] = machine.toByte()
        it[19] = (machine shr 8).toByte()
    }

    fun installLibrary(): File = GameImporter.library(ctx).apply { parentFile!!.mkdirs(); writeBytes(elf()) }

    /** Lets the main thread and Compose run until [check] passes, while background work finishes. */
    fun waitFor(compose: ComposeTestRule, check: () -> Unit) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            compose.waitForIdle()
            val failure = runCatching(check).exceptionOrNull() ?: return
            if (System.currentTimeMillis() > end) throw failure
            Thread.sleep(20)
        }
    }

    /** Answers the activity's last picker request with [uri]. */
    fun Activity.answer(uri: Uri) {
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}
