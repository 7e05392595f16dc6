/*
 * Starts GameActivity as the launcher does, with a disc document uri as its data, and checks what
 * reaches NativeEngine through run.log. The log holds library, disc and core lines, each pad state
 * as "pad: buttons stickX stickY cX cY", and settings as they change. Touches go to the content's
 * second layer, aimed with a PadModel laid out at that layer's size. Gamepad keys and sticks
 * arrive as device 7 events. tearDown stops the engine so that the next test's start is not
 * refused as already running.
 */
package app.dorlanex.launcher.play

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.hardware.input.InputManager
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorlanex.launcher.Fixtures
import app.dorlanex.launcher.Fixtures.ctx
import app.dorlanex.launcher.data.GameImporter
import app.dorlanex.launcher.data.GameSettings
import app.dorlanex.launcher.data.RunLog
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 10 to 15: the game screen, started as the launcher starts it, with the engine stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h400dp-land")
class GameTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = Fixtures.serveDocuments()

    @After
    fun tearDown() {
        compose.waitForIdle()
        NativeEngine.stop()
    }

    /**
     * A valid disc header with id GALE01 and the title Melee Game.
     */
    private val disc = Fixtures.disc("GALE01", "Melee Game")

    /**
     * Each call writes game.iso afresh, so a later call with other bytes replaces the file under
     * the same uri.
     */
    private fun play(bytes: ByteArray = disc) = play(Fixtures.document("game.iso", bytes))

    private fun play(uri: android.net.Uri) =
        Robolectric.buildActivity(GameActivity::class.java, Intent(ctx, GameActivity::class.java).setData(uri)).setup()

    /**
     * The content view holds one FrameLayout of layers; the tests use child 1 as the touch overlay
     * and child 2 as the FPS counter.
     */
    private fun GameActivity.layer(index: Int) = (findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout).getChildAt(index)

    private fun runLog() = File(RunLog.directory(ctx), "run.log").readText()

    /**
     * The newest pad line, since each change appends one.
     */
    private fun lastPad() = runLog().lines().last { it.startsWith("pad:") }

    /**
     * Moves the main looper's clock ahead by the given seconds and runs what falls due; with zero,
     * only work already due runs.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun ended() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).run { "$title: $message" }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun slide(label: String, value: Float) =
        compose.onNodeWithContentDescription(label).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /**
     * The menu counts as open while its Leave game entry exists.
     */
    private fun menuIsOpen() = runCatching { compose.onNodeWithText("Leave game").assertExists() }.isSuccess

    private fun GameActivity.touch(action: Int, x: Float, y: Float) {
        layer(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /**
     * Device id 7 with a gamepad source, so the input is kept as that device's state.
     */
    private fun GameActivity.key(code: Int, action: Int = KeyEvent.ACTION_DOWN) = dispatchKeyEvent(
        KeyEvent(0, 0, action, code, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD),
    )

    /**
     * One move from device 7 with a joystick source. Axes not given read 0, which axis() maps to
     * the centre value 128.
     */
    private fun GameActivity.sticks(vararg axes: Pair<Int, Float>) {
        val coords = MotionEvent.PointerCoords().apply { for ((axis, value) in axes) setAxisValue(axis, value) }
        val props = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        dispatchGenericMotionEvent(
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0),
        )
    }

    /** The touch layout at the overlay's size, to aim touches at its controls. */
    private fun GameActivity.controls(): Map<String, Control> {
        // Runs pending layout so the overlay has its real size.
        idle()
        val overlay = layer(1)
        // Labelled controls are keyed by label and the others by kind name, such as STICK and
        // MENU.
        return PadModel(overlay.width.toFloat(), overlay.height.toFloat()).controls.associateBy { it.label.ifEmpty { it.kind.name } }
    }

    private fun GameActivity.tapMenuButton(controls: Map<String, Control>) {
        val menu = controls.getValue("MENU")
        touch(MotionEvent.ACTION_DOWN, menu.x, menu.y)
        touch(MotionEvent.ACTION_UP, menu.x, menu.y)
        assertTrue(menuIsOpen())
    }

    @Test
    fun startRunsTheEngineWithTheLibraryAndTheDisc() {
        // Without a library, the run fails before the disc is looked at.
        play(Fixtures.documentUri("missing.iso"))
        assertEquals("The game stopped: Import your game library and choose your disc image first.\n\nTo report this, open Setup and save the log.", ended())
        val library = Fixtures.installLibrary()
        // One core, so the log below reads "cores: 1".
        RunLog.setTwoCores(ctx, false)
        play(Fixtures.documentUri("missing.iso"))
        assertTrue(ended().startsWith("The game stopped: The disc image cannot be opened.  Choose it again."))
        play()
        // 1 means running.
        assertEquals(1, NativeEngine.state())
        assertTrue(runLog().startsWith("library: ${library.absolutePath}\ndisc: GALE01 Melee Game\ncores: 1\n"))
        play()
        // A second start while the first run is under way is refused.
        assertTrue(ended().startsWith("The game stopped: The game is already running."))
        NativeEngine.stop()
        // These bytes open as a file but are no disc; the stop shows only after idle.
        play("no disc".toByteArray())
        idle()
        assertTrue(ended().startsWith("The game stopped: The disc is not a GameCube disc."))
        // The previous run's log was kept as run.prev.log when this run began.
        assertTrue(File(RunLog.directory(ctx), "run.prev.log").readText().startsWith("library: "))
    }

    @Test
    fun touchesAreMergedWithTheGamepadAndMenuOpensTheMenu() {
        Fixtures.installLibrary()
        val activity = play().get()
        val controls = activity.controls()
        val a = controls.getValue("A")
        activity.touch(MotionEvent.ACTION_DOWN, a.x, a.y)
        // A's bit is 256.
        assertEquals("pad: 256 128 128 128 128", lastPad())
        activity.key(KeyEvent.KEYCODE_BUTTON_B)
        // B's 512 ORed with the touched A's 256 gives 768.
        assertEquals("pad: 768 128 128 128 128", lastPad())
        activity.touch(MotionEvent.ACTION_UP, a.x, a.y)
        val stick = controls.getValue("STICK")
        activity.touch(MotionEvent.ACTION_DOWN, stick.x, stick.y)
        activity.touch(MotionEvent.ACTION_MOVE, stick.x + stick.halfW, stick.y)
        // Moving the stick by its half width is full right: 128 + 100 = 228.
        assertEquals("pad: 512 228 128 128 128", lastPad())
        activity.sticks(MotionEvent.AXIS_Y to -1f)
        // A gamepad stick off centre takes the place of the touch stick: AXIS_Y -1 is flipped to
        // up, giving 128 + 100 = 228 for stickY.
        assertEquals("pad: 512 128 228 128 128", lastPad())
        activity.touch(MotionEvent.ACTION_UP, stick.x, stick.y)
        activity.tapMenuButton(controls)
        // Opening the menu sends a neutral pad, although B was never released.
        assertEquals("pad: 0 128 128 128 128", lastPad())
    }

    @Test
    fun gamepadKeysAndSticksReachTheEngineAndSelectTogglesTheMenu() {
        Fixtures.installLibrary()
        val activity = play().get()
        activity.key(KeyEvent.KEYCODE_BUTTON_A)
        activity.key(KeyEvent.KEYCODE_DPAD_UP)
        activity.sticks(MotionEvent.AXIS_X to 0.5f, MotionEvent.AXIS_RZ to 1f, MotionEvent.AXIS_HAT_X to -1f)
        // A 256 + up 8 + hat left 1 = 265; X 0.5 gives 128 + 50 = 178; RZ 1 is flipped, giving 128
        // - 100 = 28 for cY.
        assertEquals("pad: 265 178 128 128 28", lastPad())
        activity.key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP)
        // Releasing up clears bit 8: 265 - 8 = 257.
        assertEquals("pad: 257 178 128 128 28", lastPad())
        // Removing device 7 through the activity's listener drops that device's state, so the pad
        // returns to neutral.
        val devices = GameActivity::class.java.getDeclaredField("deviceListener").apply { isAccessible = true }
        (devices.get(activity) as InputManager.InputDeviceListener).onInputDeviceRemoved(7)
        assertEquals("pad: 0 128 128 128 128", lastPad())
        activity.key(KeyEvent.KEYCODE_BUTTON_SELECT)
        assertTrue(menuIsOpen())
        // B, pressed and released, closes the menu that Select opened.
        activity.key(KeyEvent.KEYCODE_BUTTON_B)
        activity.key(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_UP)
        assertTrue(!menuIsOpen())
    }

    @Test
    fun everyMenuChangeIsSavedAndApplied() {
        Fixtures.installLibrary()
        val activity = play().get()
        // Back opens the menu.
        activity.onBackPressedDispatcher.onBackPressed()
        tap("Mute")
        slide("Brightness", 60f)
        // The brightness slider's 60 becomes 0.6 on the window.
        assertEquals(0.6f, activity.window.attributes.screenBrightness)
        tap("Graphics")
        tap("2x")
        tap("Auto resolution")
        slide("Resolution", 150f)
        tap("Controls")
        tap("Hide controls")
        slide("Control size", 120f)
        tap("Close")
        compose.waitForIdle()
        assertTrue(!menuIsOpen())
        // Each change is logged after a muted line: 2x logs anti-aliasing 1, auto resolution off
        // logs 100, then the slider logs 150.
        assertTrue(runLog(), runLog().contains("muted: 1\nanti-aliasing: 1\nmuted: 1\nresolution: 100\nmuted: 1\nresolution: 150\n"))
        assertEquals(
            GameSettings(muted = true, brightness = 60, antiAliasing = 1, autoResolution = false, resolution = 150, hideControls = true, controlSize = 120),
            GameSettings.load(ctx),
        )
        // Hidden controls take no touches but the menu button's.
        val controls = activity.controls()
        val a = controls.getValue("A")
        activity.touch(MotionEvent.ACTION_DOWN, a.x, a.y)
        assertEquals("pad: 0 128 128 128 128", lastPad())
        activity.touch(MotionEvent.ACTION_UP, a.x, a.y)
        activity.tapMenuButton(controls)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(!menuIsOpen())
        // The next run's log tells the settings that it started with.
        NativeEngine.stop()
        play()
        // The three lines skipped are library, disc and cores.
        assertEquals(listOf("muted: 1", "resolution: 150", "anti-aliasing: 1", "sharpen: 0", "fill: 0"), runLog().lines().drop(3).take(5))
    }

    @Test
    fun fpsCounterShowsFramesPerSecondWhileOn() {
        Fixtures.installLibrary()
        GameSettings(fpsCounter = true).save(ctx)
        val activity = play().get()
        val counter = activity.layer(2) as FpsView
        assertEquals(View.VISIBLE, counter.visibility)
        // Real sleep between two one-second idles gives the engine time to count pictures. The
        // first sample after a start shows nothing, so only the second can match.
        idle(1)
        Thread.sleep(300)
        idle(1)
        assertTrue(counter.text.toString(), Regex("[1-9]\\d* fps").matches(counter.text))
        activity.onBackPressedDispatcher.onBackPressed()
        tap("FPS counter")
        // Turning the counter off in the menu hides it at once.
        assertEquals(View.GONE, counter.visibility)
    }

    @Test
    fun leavingAsksWhilePausedAndStopsTheEngine() {
        Fixtures.installLibrary()
        val game = play()
        game.pause()
        // Pausing the activity pauses the engine (2); resuming runs it again (1).
        assertEquals(2, NativeEngine.state())
        game.resume()
        assertEquals(1, NativeEngine.state())
        fun askToLeave(): AlertDialog {
            game.get().onBackPressedDispatcher.onBackPressed()
            tap("Leave game")
            compose.waitForIdle()
            assertEquals("Leave the game?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            // The engine stays paused while the leave dialog asks.
            assertEquals(2, NativeEngine.state())
            return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        }
        // Declining resumes the engine and closes the menu.
        askToLeave().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(1, NativeEngine.state())
        assertTrue(!menuIsOpen())
        // Confirming stops the engine (0) and finishes the activity; the imported library stays.
        askToLeave().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, NativeEngine.state())
        assertTrue(game.get().isFinishing)
        assertTrue(GameImporter.library(ctx).isFile)
    }
}
