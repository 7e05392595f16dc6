/*
 * Imports a library on the IO dispatcher, then shows the outcome and refreshes the library
 * description on the calling context.
 */
package app.dorlanex.launcher

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickLibrary(
    ctx: Context,
    uri: Uri,
    message: MutableState<String?>,
    libraryInfo: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val error = withContext(Dispatchers.IO) {
        importLibraryProblem(ctx, uri)
    }

    message.value = if (error == null) "Game library imported." else error
    libraryInfo.value = describeLibrary(ctx)

    // Cleared last, so the busy state ends only after both results are shown.
    busy.value = false
}
