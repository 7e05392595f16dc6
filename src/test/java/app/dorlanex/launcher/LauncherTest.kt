/*
 * Drives MainActivity through Robolectric and the Compose test rule as a user would. Each test
 * builds the activity with start(), taps Setup buttons by their text and answers the system picker
 * through Fixtures.answer with documents written under the test provider's folder. It then polls
 * until the screen, a toast or a file shows the result. Files, preferences and the run log
 * directory outlive a start() within a test, so a second start() checks what the launcher
 * remembered.
 */
package app.dorlanex.launcher

import android.content.Intent
import android.content.pm.ShortcutManager
import android.provider.DocumentsContract
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorlanex.launcher.Fixtures.answer
import app.dorlanex.launcher.Fixtures.ctx
import app.dorlanex.launcher.Fixtures.disc
import app.dorlanex.launcher.Fixtures.document
import app.dorlanex.launcher.data.GameImporter
import app.dorlanex.launcher.data.RunLog
import app.dorlanex.launcher.play.GameActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvolin.luigi.Entry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast

/** Jobs 1 to 9: the launcher, driven from MainActivity as a user would. */
@RunWith(AndroidJUnit4::class)
class LauncherTest {
    /**
     * An empty rule, since each test builds its own activity through Robolectric; node lookups and
     * waitForIdle then act on whichever activity is current.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The activity from the last start(), kept so the next start() can take it down first; null
     * before the first start.
     */
    private var controller: ActivityController<MainActivity>? = null

    /**
     * The document provider must be registered before any picker answer is resolved against it.
     */
    @Before
    fun setUp() = Fixtures.serveDocuments()

    /** Animations still running when a test ends would keep the next test's main thread busy. */
    @After
    fun tearDown() = compose.waitForIdle()

    /** Starts the launcher afresh, as after a restart. */
    private fun start(intent: Intent? = null): MainActivity {
        // Taking the previous launcher through pause, stop and destroy means two launchers are
        // never up at once.
        controller?.pause()?.stop()?.destroy()
        // setup() takes the activity through create, start and resume; a non-null intent, such as
        // a pinned shortcut's, becomes its launch intent.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }.get()
    }

    /**
     * Retries the check for up to five seconds, letting Compose go idle between tries, and
     * rethrows the last failure once time is up.
     */
    private fun waitFor(check: () -> Unit) = Fixtures.waitFor(compose, check)

    /** Taps a Setup button, scrolling to it first. */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun waitForText(text: String) = waitFor { compose.onNodeWithText(text).assertExists() }

    /**
     * Cards are found by content description, which is the disc's title, so card("Wind Game")
     * finds the GZLE01 disc's card.
     */
    private fun card(title: String) = compose.onNodeWithContentDescription(title)

    /** The launcher with a library and a remembered disc. */
    private fun startWithGame(): MainActivity {
        // A library must be present, or the launcher opens Setup rather than the cards.
        Fixtures.installLibrary()
        val uri = document("Wind.iso", disc("GZLE01", "Wind Game"))
        // Stores the disc uri under "disc" in the "launcher" preferences, as if it had been chosen
        // earlier; commit() writes it before start() reads it.
        ctx.getSharedPreferences("launcher", 0).edit().putString("disc", uri.toString()).commit()
        // Returns only once the remembered disc's card shows, so callers can tap at once.
        return start().also { waitFor { card("Wind Game").assertExists() } }
    }

    /**
     * Writes each pair under games/, answers the folder picker with that folder's tree uri, then
     * leaves Setup with Back.
     */
    private fun MainActivity.chooseFolder(vararg files: Pair<String, ByteArray>) {
        for ((path, bytes) in files) document("games/$path", bytes)
        click("Select folder")
        answer(Fixtures.tree("games"))
        compose.waitForIdle()
        compose.onNodeWithText("Back").performClick()
    }

    @Test
    fun startShowsTheRememberedDiscAndOpensSetupWhenNothingIsThere() {
        for (flag in listOf("toastShown", "bannerStarted")) {
            // The flags are static, since setBoolean is given no instance; clearing them makes
            // this start behave like the first launch in the process.
            Entry::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(null, false)
        }
        start()
        compose.onNodeWithText("Choose game library (.so)").assertExists()
        // The first launch shows this toast.
        assertEquals("SAMPLESITE.EXAMPLE", ShadowToast.getTextOfLatestToast())
        startWithGame()
        // The count is still one after a second launch, so the toast is not shown again.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun importLibraryInstallsOnlyASharedObjectForThisProcessor() {
        val activity = start()
        fun import(name: String, bytes: ByteArray, expected: String) {
            click("Choose game library (.so)")
            activity.answer(document(name, bytes))
            // Setup keeps the button disabled until the import ends.
            waitFor { compose.onNodeWithText("Choose game library (.so)").assertIsEnabled() }
            // Each import must end with its own result line.
            compose.onNodeWithText(expected).assertExists()
        }
        import("notes.so", "hello".toByteArray(), "This is not a library file.  Choose the libgame .so file made by tools/build-game.sh.")
        import("app.so", Fixtures.elf(type = 2), "This file is not a shared library.")
        import("x86.so", Fixtures.elf(machine = 62), "This library was built for a different processor than this app.  Build it on this phone.")
        import("arm32.so", Fixtures.elf(wordSize = 1), "This library was built for a different processor than this app.  Build it on this phone.")
        // None of the four rejected files was installed: plain text, an ELF of type 2 rather than
        // a shared object, machine 62 (x86-64) and a 32-bit word size.
        assertFalse(GameImporter.library(ctx).exists())
        compose.onNodeWithText("No game library imported yet.", substring = true).assertExists()
        import("libgame.so", Fixtures.elf(), "Game library imported.")
        // 64 B is the size of Fixtures.elf's 64-byte header, as formatShortFileSize renders it.
        compose.onNodeWithText("Game library installed (64 B).", substring = true).assertExists()
    }

    @Test
    fun chooseDiscAddsAndRemembersOnlyAGameCubeImage() {
        Fixtures.installLibrary()
        val activity = start()
        compose.onNodeWithText("No disc chosen.", substring = true).assertExists()
        click("Select disc (.iso)")
        activity.answer(document("melee.iso", disc("GALE01", "Melee Game")))
        waitForText("Disc image added: Melee Game")
        click("Select disc (.iso)")
        // This file lacks the disc magic, so it is refused and the Melee disc stays chosen, as the
        // next check shows by title and id.
        activity.answer(document("notes.iso", "not a disc".toByteArray()))
        waitForText("This is not a GameCube disc image.")
        compose.onNodeWithText("Disc: Melee Game (GALE01)", substring = true).assertExists()
        // A fresh start showing the card proves the choice was remembered.
        start()
        waitFor { card("Melee Game").assertExists() }
    }

    @Test
    fun chooseFolderShowsItsDiscImagesTwoLevelsDownByTitle() {
        Fixtures.installLibrary()
        // Only .iso, .gcm and .rvz files with a valid header, at most two folders below games/,
        // become cards. Deeper is three folders down, readme.txt has the wrong extension and
        // fake.iso has no magic. The RVZ header sits at 0x58.
        start().chooseFolder(
            "sub/z.iso" to disc("GZZE01", "Zeta"),
            "b.gcm" to disc("GBBE01", "alpha"),
            "m.rvz" to disc("GMME01", "Mid", at = 0x58),
            "a/b/d.iso" to disc("GDDE01", "Deep"),
            "a/b/c/e.iso" to disc("GEEE01", "Deeper"),
            "readme.txt" to disc("GTTE01", "Text"),
            "fake.iso" to ByteArray(0x400),
        )
        // The centre card is the first by title; tapping the next side card scrolls to it.
        for ((centre, next) in listOf("alpha" to "Deep", "Deep" to "Mid", "Mid" to "Zeta")) {
            // Each round waits for the centre card, then taps the next title. The walk alpha,
            // Deep, Mid, Zeta shows that titles sort without regard to case, since by code point
            // "Deep" would come before "alpha".
            waitFor { card(centre).assertExists() }
            card(next).performClick()
        }
        waitFor { card("Zeta").assertExists() }
        // The excluded files have no cards.
        for (missing in listOf("Deeper", "Text")) card(missing).assertDoesNotExist()
    }

    @Test
    fun tappingTheCentreCardLaunchesItsGameUnlessTheImageIsCompressed() {
        Fixtures.installLibrary()
        val activity = start()
        // The disc header sits at 0x58 and the first bytes spell RVZ, which marks the image as
        // compressed.
        val rvz = disc("GBBE01", "Beta", at = 0x58).also { "RVZ".toByteArray().copyInto(it) }
        activity.chooseFolder("a.iso" to disc("GAAE01", "Alpha"), "b.rvz" to rvz)
        waitFor { card("Alpha").assertExists() }
        // The first tap brings the side card to the centre; the second taps it at the centre,
        // which launches it.
        card("Beta").performClick()
        compose.waitForIdle()
        card("Beta").performClick()
        // A compressed image is refused with a toast rather than launched.
        waitFor { assertEquals("Compressed images (RVZ, CISO) are not supported yet.  Convert it to ISO first.", ShadowToast.getTextOfLatestToast()) }
        card("Alpha").performClick()
        compose.waitForIdle()
        card("Alpha").performClick()
        val started = mutableListOf<Intent>()
        waitFor {
            // nextStartedActivity removes each intent it returns, so intents are gathered across
            // polls rather than lost between tries.
            generateSequence { shadowOf(activity).nextStartedActivity }.toCollection(started)
            val game = started.single { it.component?.className == GameActivity::class.java.name }
            // The game gets a document uri built under the folder's tree, not the tree uri itself.
            assertEquals(DocumentsContract.buildDocumentUriUsingTree(Fixtures.tree("games"), "games/a.iso"), game.data)
        }
    }

    @Test
    fun aPickedPictureBecomesTheCoverAndOpensTheShortcutPrompt() {
        // Without this, Robolectric decodes any bytes as a bitmap; with it, the text file fails as
        // a picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val activity = startWithGame()
        compose.onNodeWithText("Set cover").performClick()
        activity.answer(document("notes.txt", "no picture".toByteArray()))
        waitFor { assertEquals("This is not a picture.", ShadowToast.getTextOfLatestToast()) }
        compose.onNodeWithText("Add to the home screen").assertDoesNotExist()
        activity.setCover()
        compose.onNodeWithContentDescription("Cover", useUnmergedTree = true).assertExists()
        // The prompt's name field starts out with the disc title.
        compose.onNode(hasSetTextAction()).assertTextContains("Wind Game")
    }

    /**
     * Picks a real 1600x900 PNG, encoded with ImageIO, as the cover and waits for the shortcut
     * prompt.
     */
    private fun MainActivity.setCover() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(1600, 900, BufferedImage.TYPE_INT_RGB), "png", it) }
        compose.onNodeWithText("Set cover").performClick()
        answer(document("cover.png", png.toByteArray()))
        waitForText("Add to the home screen")
    }

    @Test
    fun confirmingThePromptPinsOrUpdatesTheShortcut() {
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val activity = startWithGame()
        val shortcuts = ctx.getSystemService(ShortcutManager::class.java)!!
        fun addShortcut(name: String) {
            activity.setCover()
            compose.onNode(hasSetTextAction()).performTextReplacement(name)
            compose.onNodeWithText("Add").performClick()
            compose.waitForIdle()
        }
        // With pinning unsupported, the request fails and only a toast follows.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false)
        addShortcut("Wind")
        waitFor { assertEquals("The home screen icon could not be added.", ShadowToast.getTextOfLatestToast()) }
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true)
        // Both names pin under one id, "game-" plus the disc id, so one shortcut remains and its
        // label follows the later name.
        for (name in listOf("Wind", "Wind Waker")) {
            addShortcut(name)
            waitFor { assertEquals(name, shortcuts.pinnedShortcuts.single { it.id == "game-GZLE01" }.shortLabel) }
        }
        val pinned = shortcuts.pinnedShortcuts.single().intent!!
        assertEquals(MainActivity::class.java.name, pinned.component!!.className)
        // Tapping it opens the pinned game.
        val opened = start(pinned)
        // The remembered disc uri is what the shortcut's launch must hand to GameActivity.
        val disc = ctx.getSharedPreferences("launcher", 0).getString("disc", null)
        waitFor {
            // Peeks, so the intent stays queued across retries.
            val game = shadowOf(opened).peekNextStartedActivity()!!
            assertEquals(GameActivity::class.java.name to disc, game.component!!.className to game.data.toString())
        }
    }

    @Test
    fun theTwoCoresSwitchKeepsTheSingleCoreMarker() {
        start()
        // The switch starts on; turning it off writes a "single-core" file in the run log
        // directory.
        compose.onNode(isToggleable()).performScrollTo().assertIsOn().performClick()
        compose.onNode(isToggleable()).assertIsOff()
        assertTrue(File(RunLog.directory(ctx), "single-core").exists())
        start()
        // A fresh start reads that file as off; turning the switch on again makes twoCores true.
        compose.onNode(isToggleable()).performScrollTo().assertIsOff().performClick()
        assertTrue(RunLog.twoCores(ctx))
    }

    @Test
    fun saveLogWritesTheDeviceLineAndBothRunLogs() {
        start()
        // With no run logs yet, there is nothing to save.
        compose.onNodeWithText("Save log to Downloads").assertIsNotEnabled()
        RunLog.directory(ctx).mkdirs()
        File(RunLog.directory(ctx), "run.log").writeText("this run\n")
        File(RunLog.directory(ctx), "run.prev.log").writeText("last run\n")
        // Restarting makes Setup look for the logs again.
        val activity = start()
        compose.onNodeWithText("Save log to Downloads").performScrollTo().assertIsEnabled().performClick()
        // The picker makes the document first; an older, longer file there is cut.
        activity.answer(document("saved.log", ByteArray(9000) { 'x'.code.toByte() }))
        waitForText("Log saved.")
        val saved = File(ctx.cacheDir, "documents/saved.log").readText()
        assertTrue(saved, saved.startsWith("device: "))
        // The device line comes first, then run.log and run.prev.log in that order, each under a
        // "===== name =====" header.
        assertTrue(saved, saved.endsWith("\n===== run.log =====\nthis run\n\n===== run.prev.log =====\nlast run\n"))
        click("Save log to Downloads")
        // A document in a folder that does not exist cannot be opened for writing, so the save
        // reports a failure.
        activity.answer(Fixtures.documentUri("missing/saved.log"))
        waitFor { compose.onNodeWithText("Saving failed: ", substring = true).assertExists() }
    }
}
