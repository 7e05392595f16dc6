/*
 * Draws the in-game settings panel over a dimmed game. A row of section tiles chooses which group
 * of toggles and sliders is shown. Each control builds a copy of the local settings with one field
 * changed. The local copy is updated before onChange runs, so the panel redraws at once whatever
 * the caller does. Toggle and Level are the shared row and slider, and gameMenuLambda lays out
 * each tile.
 */
package app.dorlanex.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorlanex.launcher.data.GameSettings
import kotlin.math.roundToInt

/**
 * The in-game menu, one [MenuSection] at a time. Every change is handed to [onChange] as a new
 * GameSettings; the menu keeps its own copy so that it shows the change at once.
 */
@Composable
fun GameMenu(
    settings: GameSettings,
    onChange: (GameSettings) -> Unit,
    onClose: () -> Unit,
    onLeave: () -> Unit,
) {
    // Remembered without a key, so a new settings value from the caller is ignored while the menu
    // stays composed; the local copy is the one shown.
    var current by remember { mutableStateOf(settings) }
    // The menu opens on DISPLAY_SOUND each time it enters the composition.
    var section by remember { mutableStateOf(MenuSection.DISPLAY_SOUND) }
    val set = { changed: GameSettings ->
        current = changed
        onChange(changed)
    }
    // An ARGB int, since the tile takes its tint as an Int.
    val accent = MaterialTheme.colorScheme.primary.toArgb()
    // Fills the screen behind the panel with a 60% black veil.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            // Taps beside the panel stay in the menu instead of reaching the game.
            .clickable(enabled = false) {},
        contentAlignment = Alignment.Center,
    ) {
        // Capped at 600 dp wide and scrollable so the panel fits small or landscape screens.
        Column(
            Modifier
                .widthIn(max = 600.dp)
                .padding(16.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(MaterialTheme.colorScheme.surface)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Menu", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                // Close only calls onClose; changes already went out through onChange.
                TextButton(onClick = onClose) { Text("Close") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each tile is 170 x 64 dp with no icon (size 0, resource 0) and no value text;
                // only the current section gets a 3 dp bar, in the accent colour. key(s) ties each
                // tile's composition to its section.
                for (s in MenuSection.entries) key(s) {
                    GameMenuRecomposeLambda(
                        s.title, SUBTITLES.getValue(s), 170, 64, 0, if (s == section) 3 else 0, "",
                        { section = s }, 0, accent,
                    ).invoke(currentComposer, 0)
                }
            }
            when (section) {
                MenuSection.DISPLAY_SOUND -> {
                    Toggle("FPS counter", current.fpsCounter) { set(current.copy(fpsCounter = it)) }
                    Toggle("Mute", current.muted) { set(current.copy(muted = it)) }
                    // Below 5 the brightness follows the system's.
                    Level("Brightness", current.brightness, 0..100, if (current.brightness == 0) "System" else null) {
                        set(current.copy(brightness = if (it < 5) 0 else it))
                    }
                    Toggle("Fill screen", current.fillScreen) { set(current.copy(fillScreen = it)) }
                }
                MenuSection.GRAPHICS -> {
                    // Resolution limits come from GameSettings, so the slider follows them.
                    Level("Resolution", current.resolution, GameSettings.MIN_RESOLUTION..GameSettings.MAX_RESOLUTION) {
                        set(current.copy(resolution = it))
                    }
                    Toggle("Auto resolution", current.autoResolution) { set(current.copy(autoResolution = it)) }
                    Text("Anti-aliasing")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The stored level is the index: Off 0, 2x 1, 4x 2.
                        listOf("Off", "2x", "4x").forEachIndexed { level, name ->
                            FilterChip(
                                selected = current.antiAliasing == level,
                                onClick = { set(current.copy(antiAliasing = level)) },
                                label = { Text(name) },
                            )
                        }
                    }
                    Toggle("Sharpen", current.sharpen) { set(current.copy(sharpen = it)) }
                }
                MenuSection.CONTROLS -> {
                    Toggle("Hide controls", current.hideControls) { set(current.copy(hideControls = it)) }
                    // Size runs 50..150 and opacity 10..100; the slider keeps values inside these.
                    Level("Control size", current.controlSize, 50..150) { set(current.copy(controlSize = it)) }
                    Level("Control opacity", current.controlOpacity, 10..100) { set(current.copy(controlOpacity = it)) }
                }
            }
            Button(onClick = onLeave) { Text("Leave game") }
        }
    }
}

/**
 * getValue throws for a section with no entry, so every MenuSection needs a subtitle here.
 */
private val SUBTITLES = mapOf(
    MenuSection.DISPLAY_SOUND to "FPS, sound, brightness",
    MenuSection.GRAPHICS to "Resolution, smoothing",
    MenuSection.CONTROLS to "Touch controls",
)

@Composable
private fun Toggle(label: String, on: Boolean, onToggle: (Boolean) -> Unit) {
    // The whole row is the toggle, with the Switch's own callback null, so one tap target and one
    // accessibility node carry the state.
    Row(
        Modifier.fillMaxWidth().toggleable(on, role = Role.Switch, onValueChange = onToggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = null)
    }
}

@Composable
private fun Level(label: String, value: Int, range: IntRange, shown: String? = null, onValue: (Int) -> Unit) {
    // shown replaces the number, as with System for brightness 0.
    Text("$label: ${shown ?: value}")
    Slider(
        value = value.toFloat(),
        onValueChange = { onValue(it.roundToInt()) },
        valueRange = range.first.toFloat()..range.last.toFloat(),
        modifier = Modifier.semantics { contentDescription = label },
    )
}

/**
 * One entry of the game menu in its compiled form, as GameMenuRecomposeLambda calls it: a tile
 * [width] x [height] dp with the [label], the [subtitle] and, when not empty, [defaultValue]; an
 * icon of [iconSize] dp when [iconRes] is not 0; and, when [selectedSize] is above 0, a bar of
 * that height marking it as the selected one. [iconTint] colours the icon and the bar. A tap
 * calls [onClick] with 0.
 */
fun gameMenuLambda(
    label: String,
    subtitle: String,
    width: Int,
    height: Int,
    iconSize: Int,
    selectedSize: Int,
    defaultValue: String,
    onClick: (Int) -> Unit,
    iconRes: Int,
    iconTint: Int,
    composer: Composer,
    changed: Int,
): Any? {
    // The tile as a composable lambda; the clickable sits before the padding, so the padded edge
    // takes taps too, and onClick always gets 0.
    val entry: @Composable () -> Unit = {
        Column(
            Modifier
                .size(width.dp, height.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .clickable { onClick(0) }
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Icon only for a non-zero resource, sized iconSize dp.
                if (iconRes != 0) {
                    Icon(painterResource(iconRes), null, Modifier.size(iconSize.dp), tint = Color(iconTint))
                }
                Text(label, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1)
                if (defaultValue.isNotEmpty()) Text(defaultValue, fontSize = 13.sp)
            }
            Text(subtitle, fontSize = 11.sp, color = Color.White.copy(alpha = 0.7f), maxLines = 1)
            // The selection bar runs the tile's width under the subtitle, in iconTint.
            if (selectedSize > 0) {
                Box(Modifier.fillMaxWidth().height(selectedSize.dp).background(Color(iconTint)))
            }
        }
    }
    // The lambda is run with the composer and change flags handed in, and its return value is
    // passed back as Any?.
    return (entry as ComposableLambda).invoke(composer, changed)
}
