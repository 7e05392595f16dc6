/*
 * Draws the setup page where the user imports a game library, picks the matching disc image,
 * toggles two-core drawing and saves the last run's log. Apart from scroll position it keeps no
 * state of its own: every value shown comes in as a parameter and every tap goes back out through
 * a callback. The caller must therefore pass updated libraryInfo, discInfo, message, busy and
 * twoCores for the page to change. Each numbered or titled block is laid out by the private
 * Section card.
 */
package app.dorlanex.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SetupScreen(
    libraryInfo: String,
    discInfo: String,
    message: String?,
    busy: Boolean,
    canSaveLog: Boolean,
    /** Draw the graphics on a second processor core. Takes effect the next time the game starts. */
    twoCores: Boolean,
    onTwoCores: (Boolean) -> Unit,
    onImportLibrary: () -> Unit,
    onPickDisc: () -> Unit,
    onPickFolder: () -> Unit,
    onSaveLog: () -> Unit,
    onBack: () -> Unit,
) {
    // verticalScroll comes before padding, so the padding scrolls with the content and the lower
    // sections stay reachable on a short landscape screen.
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF14162A), Color.Black)))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 40.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("Import game", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Button(onClick = onBack) { Text("Back") }
        }

        // The yellow status line appears only when the caller passes a message; with null it takes
        // no row and no spacing.
        if (message != null) {
            Text(message, color = Color(0xFFFFD640), fontSize = 14.sp)
        }

        // libraryInfo is appended after a line break, so the caller's status text shows under the
        // fixed instructions.
        Section(
            "1. Game library",
            "Build it in Termux from your own disc image with tools/build-game.sh, then choose the .so file here.\n$libraryInfo",
        ) {
            // Disabled while busy, so no second import can be requested until the caller clears
            // busy.
            Button(onClick = onImportLibrary, enabled = !busy) { Text("Choose game library (.so)") }
        }

        Section(
            "2. Disc image",
            "The same image the library was built from (.iso or .gcm).\n$discInfo",
        ) {
            // Unlike the library and log buttons, these two stay enabled while busy.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = onPickDisc) { Text("Select disc (.iso)") }
                Button(onClick = onPickFolder) { Text("Select folder") }
            }
        }

        Section(
            "Speed",
            "Draw the graphics on a second processor core. Switch this off if the picture " +
                "shows new faults or the game freezes. Takes effect the next time the game " +
                "starts.",
        ) {
            // The switch only reports the new value through onTwoCores; it shows whatever twoCores
            // it is given, so it won't move until the caller passes the changed flag back.
            Switch(
                checked = twoCores,
                onCheckedChange = onTwoCores,
            )
        }

        Section("Log of the last run", "Save it as a text file when you report a problem.") {
            // Enabled only when both canSaveLog is true and busy is false.
            Button(onClick = onSaveLog, enabled = canSaveLog && !busy) { Text("Save log to Downloads") }
        }
    }
}

/**
 * Renders a rounded card with a faint white background holding a bold title, a dimmer description
 * and the caller's actions, stacked 6 dp apart.
 */
@Composable
private fun Section(title: String, text: String, actions: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Text(text, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
        actions()
    }
}
