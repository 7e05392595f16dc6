/*
 * Forwards to RunLog.save; callers treat a null result as success.
 */
package app.dorlanex.launcher

import android.content.Context
import android.net.Uri
import app.dorlanex.launcher.data.RunLog

suspend fun saveLogTask(ctx: Context, uri: Uri): String? =
    RunLog.save(ctx, uri)
