package app.dorlanex.launcher.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/** The app's dark Material 3 theme; text is light without a surface behind it, since the game menu lies over the game. */
@Composable
fun LmTheme(content: @Composable () -> Unit) {
    val colors = darkColorScheme()
    MaterialTheme(colorScheme = colors) {
        CompositionLocalProvider(LocalContentColor provides colors.onSurface, content = content)
    }
}
