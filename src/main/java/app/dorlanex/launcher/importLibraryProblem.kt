/*
 * Wraps GameImporter.importLibrary; callers read null as success and any string as error text.
 */
package app.dorlanex.launcher

import android.content.Context
import android.net.Uri
import app.dorlanex.launcher.data.GameImporter

suspend fun importLibraryProblem(ctx: Context, uri: Uri): String? = GameImporter.importLibrary(ctx, uri)
