/*
 * Runs the launcher screen: each piece of UI state is a Compose state holder on the activity,
 * which Screen reads and the result callbacks write. When a picker returns a uri, its callback
 * starts a coroutine on lifecycleScope and hands the matching state holders to a helper. onCreate
 * restores the saved disc from preferences, opens Setup when there is none, and launches the game
 * named by a shortcut's intent data. Screen then shows either Setup or the card pager. A card's
 * launch passes through the launching flag, a swell animation and then launchGame.
 */
package app.dorlanex.launcher

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.dorlanex.launcher.data.GameImporter
import app.dorlanex.launcher.data.RunLog
import app.dorlanex.launcher.ui.Game
import app.dorlanex.launcher.ui.LauncherPageContent
import app.dorlanex.launcher.ui.LmTheme
import app.dorlanex.launcher.ui.SetupScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorvolin.luigi.Entry

/** The launcher: the games as cards, Setup for importing, covers and home-screen shortcuts. */
class MainActivity : ComponentActivity() {
    /**
     * Lazy because the activity's context is not attached while fields initialise; the "disc" key
     * read in onCreate is null until a disc has been saved.
     */
    private val prefs by lazy { getSharedPreferences("launcher", MODE_PRIVATE) }
    private val message = mutableStateOf<String?>(null)
    private val libraryInfo = mutableStateOf("")
    private val busy = mutableStateOf(false)
    private val discGame = mutableStateOf<Game?>(null)
    /**
     * When not null this list replaces the single disc as the cards; an empty scan result leaves
     * no cards, so Setup stays up.
     */
    private val folderGames = mutableStateOf<List<Game>?>(null)
    private val launching = mutableStateOf(false)
    private val shortcutName = mutableStateOf("")
    private val shortcutFor = mutableStateOf<Game?>(null)
    private val covers = mutableStateMapOf<String, ImageBitmap>()
    private val twoCores = mutableStateOf(true)
    private val setupOpen = mutableStateOf(false)
    /**
     * Plain field, not state: it only carries the centred game from the Set cover tap to
     * coverPicker's callback.
     */
    private var coverGame: Game? = null

    /**
     * A null uri means the picker was cancelled. busy is raised here, before the coroutine starts,
     * so Setup shows the work at once; pickLibrary gets busy along with message and libraryInfo.
     */
    private val libraryPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            busy.value = true
            lifecycleScope.launch { pickLibrary(this@MainActivity, uri, message, libraryInfo, busy) }
        }
    }

    private val discPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            keepReading(uri)
            lifecycleScope.launch { addDiscImage(prefs, uri, this@MainActivity, discGame, message) }
        }
    }

    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) {
            keepReading(tree)
            lifecycleScope.launch {
                folderGames.value = withContext(Dispatchers.IO) { scanTree(this@MainActivity, tree) }
            }
        }
    }

    private val logSaver = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) lifecycleScope.launch { saveLog(this@MainActivity, uri, message) }
    }

    /**
     * coverGame is read when the result arrives; it is null if the pager had no game at the tap,
     * and then the picked image is dropped.
     */
    private val coverPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val game = coverGame
        if (uri != null && game != null) {
            lifecycleScope.launch { applyPickedCover(covers, game, this@MainActivity, uri, shortcutName, shortcutFor) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Entry.onCreated(this)
        libraryInfo.value = describeLibrary(this)
        twoCores.value = RunLog.twoCores(this)
        val saved = prefs.getString("disc", null)
        // Setup opens first only when no disc is saved; otherwise the saved game is read on the IO
        // dispatcher and the cards appear once it arrives.
        setupOpen.value = saved == null
        if (saved != null) {
            lifecycleScope.launch { discGame.value = withContext(Dispatchers.IO) { readSavedGame(saved) } }
        }
        setContent { LmTheme { Screen() } }
        // A home-screen shortcut carries its game's disc uri; that game opens as from its card.
        val pinned = intent.data
        // Only on a fresh start: after a recreation getIntent returns the same shortcut intent,
        // and this check keeps the game from starting again. A uri that findGame can't match
        // launches nothing.
        if (savedInstanceState == null && pinned != null) {
            lifecycleScope.launch { withContext(Dispatchers.IO) { findGame(pinned) }?.let { launchGame(it) } }
        }
    }

    /** A picked disc or folder is read again after a restart, so the read grant is kept. */
    private fun keepReading(uri: Uri) {
        // takePersistableUriPermission throws when the provider offered no persistable grant;
        // runCatching drops that, and the uri then works only for this session.
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    }

    @Composable
    private fun Screen() {
        val games = folderGames.value ?: listOfNotNull(discGame.value)
        // Restarts whenever the list changes. Covers load one at a time off the main thread; a
        // game whose loadCover gives null gets no entry, and its card shows the title.
        LaunchedEffect(games) {
            for (game in games) {
                withContext(Dispatchers.IO) { loadCover(game) }?.let { covers[game.id] = it.asImageBitmap() }
            }
        }
        // Keyed on the library text so the file check runs again only when that text changes, as
        // after an import.
        val hasLibrary = remember(libraryInfo.value) { GameImporter.library(this).isFile }
        val playable = hasLibrary && games.isNotEmpty()
        BackHandler(setupOpen.value && playable) { setupOpen.value = false }
        // Example: a library is installed but no disc is chosen, so playable is false and Setup
        // shows even with setupOpen false; BackHandler stays off.
        if (setupOpen.value || !playable) {
            SetupScreen(
                libraryInfo = libraryInfo.value,
                discInfo = discGame.value?.let { "Disc: ${it.title} (${it.id})" } ?: "No disc chosen.",
                message = message.value,
                busy = busy.value,
                canSaveLog = RunLog.exists(this),
                twoCores = twoCores.value,
                onTwoCores = { twoCores.value = RunLog.setTwoCores(this, it) },
                onImportLibrary = { libraryPicker.launch(arrayOf("*/*")) },
                onPickDisc = { discPicker.launch(arrayOf("*/*")) },
                onPickFolder = { folderPicker.launch(null) },
                onSaveLog = { logSaver.launch("run.log") },
                onBack = { setupOpen.value = false },
            )
        } else {
            Launcher(games)
        }
        // Drawn over either screen whenever shortcutFor holds a game; applyPickedCover is handed
        // shortcutName and shortcutFor.
        shortcutFor.value?.let { ShortcutPrompt(it) }
    }

    @Composable
    private fun Launcher(games: List<Game>) {
        val pager = rememberPagerState { games.size }
        val scope = rememberCoroutineScope()
        val launchT = remember { Animatable(0f) }
        // The game starts in lifecycleScope, not this effect's scope, so resetting the flag, which
        // restarts the effect, does not cancel the launch; the restarted effect returns at once.
        LaunchedEffect(launching.value) {
            if (!launching.value) return@LaunchedEffect
            // The centred card swells first, then the game starts.
            launchT.animateTo(1f, tween(350))
            games.getOrNull(pager.currentPage)?.let { lifecycleScope.launch { launchGame(it) } }
            launchT.snapTo(0f)
            launching.value = false
        }
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color(0xFF14162A), Color.Black))),
        ) {
            // Example: an 800 x 400 dp box gives cardH 480 dp and cardW min(360, 280) = 280 dp; on
            // a wide box the 3:4 ratio wins.
            val cardH = maxHeight * 0.6f
            val cardW = minOf(cardH * 0.75f, maxWidth * 0.7f)
            val page = LauncherPageContent(
                pager, games, covers, cardW, cardH, launchT.asState(), LocalDensity.current, scope, launching,
            )
            // Padding of half the spare width centres the current card; with the example above, 60
            // dp on each side, where the neighbours show.
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = (maxWidth - cardW) / 2),
            ) { page(this, it) }
            Row(
                Modifier.align(Alignment.TopEnd).padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(onClick = {
                    coverGame = games.getOrNull(pager.currentPage)
                    coverPicker.launch(arrayOf("image/*"))
                }) { Text("Set cover") }
                Button(onClick = { setupOpen.value = true }) { Text("Setup") }
            }
        }
    }

    @Composable
    private fun ShortcutPrompt(game: Game) {
        // Add closes the dialog first and then adds the shortcut with the name typed at that
        // moment; dismissing or Cancel only clears shortcutFor.
        AlertDialog(
            onDismissRequest = { shortcutFor.value = null },
            title = { Text("Add to the home screen") },
            text = {
                OutlinedTextField(
                    value = shortcutName.value,
                    onValueChange = { shortcutName.value = it },
                    label = { Text("Name") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    shortcutFor.value = null
                    lifecycleScope.launch { addHomeShortcut(game, shortcutName.value) }
                }) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { shortcutFor.value = null }) { Text("Cancel") } },
        )
    }
}
