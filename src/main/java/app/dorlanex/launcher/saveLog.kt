/*
 * Writes the run log to the chosen URI on the IO dispatcher, then shows "Log saved." or the error
 * text returned.
 */
package app.dorlanex.launcher

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveLog(ctx: Context, uri: Uri, message: MutableState<String?>) {
    val error = withContext(Dispatchers.IO) {
        saveLogTask(ctx, uri)
    }

    message.value = if (error == null) "Log saved." else error
}
