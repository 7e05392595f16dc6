package app.dorlanex.launcher.play

import android.app.AlertDialog
import android.content.Context
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.dorlanex.launcher.data.GameImporter
import app.dorlanex.launcher.data.GameSettings
import app.dorlanex.launcher.data.RunLog
import app.dorlanex.launcher.ui.GameMenu
import app.dorlanex.launcher.ui.LmTheme

/**
 * Runs the game on a surface with touch controls and an FPS counter over it.
 *
 * The engine is paused exactly while the activity is not in front or while
 * the leave dialog is up; it is stopped only on a confirmed exit.
 */
class GameActivity : ComponentActivity(), SurfaceHolder.Callback {

    private var screen: FrameLayout? = null
    private var overlay: TouchOverlayView? = null
    private var counter: FpsView? = null
    private var settings = GameSettings()
    private val handler = Handler(Looper.getMainLooper())
    private var menu: ComposeView? = null
    private var menuOpen = false
    private var asking = false
    private var started = false
    private var inFront = false
    private val meter = FpsMeter()

    private val watchEngine: Runnable = object : Runnable {
        // Reports the end of the run once the engine has stopped by itself.
        override fun run() {
            // Polls every 500 ms. Once state 3 is seen it stops reposting, so showEnd runs once
            // per start.
            if (NativeEngine.state() == 3) showEnd(NativeEngine.message())
            else handler.postDelayed(this, 500)
        }
    }

    private val countFrames: Runnable = object : Runnable {
        override fun run() {
            val fps = meter.sample(NativeEngine.pictures(),
                SystemClock.elapsedRealtime())
            if (fps != null) counter?.show(fps)
            handler.postDelayed(this, 1000)
        }
    }

    private val gamepad = GamepadInput()
    private var touchState = PadState.NEUTRAL

    private val deviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) { }
        override fun onInputDeviceChanged(deviceId: Int) { }
        override fun onInputDeviceRemoved(deviceId: Int) {
            gamepad.removed(deviceId)
            // Drops anything the removed device still held down from the merged pad.
            pushPad()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // A recreated activity is never resumed: end it here.
            finish()
            return
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Render into the display cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attrs
        }
        goImmersive()

        val surface = SurfaceView(this).apply { holder.addCallback(this@GameActivity) }
        val controls = TouchOverlayView(
            context = this,
            onMenu = ::openMenu,
            onState = { state ->
                touchState = state
                pushPad()
            },
        )
        val fps = FpsView(this)

        // Keep the controls and the counter clear of side cutouts.
        ViewCompat.setOnApplyWindowInsetsListener(controls) { _, insets ->
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            controls.setSideInsets(cutout.left, cutout.right)
            fps.setSideInsets(cutout.left, cutout.right)
            insets
        }
        overlay = controls
        counter = fps

        val layers = FrameLayout(this).apply {
            addView(surface)
            addView(controls)
            addView(fps)
        }
        screen = layers
        setContentView(layers)

        // Back only toggles the menu; leaving goes through the menu's leave dialog.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (menu == null) openMenu() else closeMenu()
            }
        })

        (getSystemService(Context.INPUT_SERVICE) as InputManager)
            .registerInputDeviceListener(deviceListener, handler)

        settings = GameSettings.load(this)
        NativeEngine.setMuted(settings.muted)
        NativeEngine.setResolution(settings.engineResolution)
        NativeEngine.setAntiAliasing(settings.antiAliasing)
        NativeEngine.setSharpen(settings.sharpen)
        NativeEngine.setFill(settings.fillScreen)
        applyBrightness()
        applyControls()
        // inFront is still false here, so no tick is posted until onResume.
        applyCounter()
        startGame()
    }

    private fun openMenu() {
        val layers = screen ?: return
        // Guards against a second menu and against opening while the activity is closing.
        if (menu != null || isFinishing) return
        // Controls vanish while a menu is up: cancel every touch that is
        // still down, then send a neutral pad so nothing leaks over.
        overlay?.releaseAll()
        gamepad.clear()
        // Set before pushPad so the gamepad reads as neutral while the menu is up.
        menuOpen = true
        pushPad()
        applyControls()
        val view = ComposeView(this).apply {
            setContent {
                LmTheme {
                    GameMenu(
                        settings = settings,
                        onChange = ::change,
                        onClose = {
                            // Close on the next tick, outside the menu's own event.
                            handler.post { closeMenu() }
                        },
                        onLeave = { askToLeave() },
                    )
                }
            }
        }
        menu = view
        // This adds the menu just below the FPS counter, so the counter stays on top. If counter
        // is null, indexOfChild returns -1 and the menu is appended at the end.
        layers.addView(view, layers.indexOfChild(counter))
    }

    private fun closeMenu() {
        val view = menu ?: return
        // Cleared before removal so a second call, from the dialog or showEnd, returns early.
        menu = null
        screen?.removeView(view)
        // Cleared before pushPad so gamepad state counts again.
        menuOpen = false
        applyControls()
        pushPad()
        goImmersive()
    }

    private fun change(settings: GameSettings) {
        val previous = this.settings
        this.settings = settings
        // Saved on every change. Mute is always resent; the other engine options are resent only
        // when they differ.
        settings.save(this)
        NativeEngine.setMuted(settings.muted)
        if (settings.engineResolution != previous.engineResolution)
            NativeEngine.setResolution(settings.engineResolution)
        if (settings.antiAliasing != previous.antiAliasing)
            NativeEngine.setAntiAliasing(settings.antiAliasing)
        if (settings.sharpen != previous.sharpen)
            NativeEngine.setSharpen(settings.sharpen)
        if (settings.fillScreen != previous.fillScreen)
            NativeEngine.setFill(settings.fillScreen)
        if (settings.brightness != previous.brightness) applyBrightness()
        // Always reapplied, since size, opacity or hide-controls may have changed.
        applyControls()
        if (settings.fpsCounter != previous.fpsCounter) applyCounter()
    }

    /** Merges touch and hardware controls into the one pad sent to the
     *  engine: buttons are ORed, and each stick comes from the gamepad when
     *  it is off-centre, otherwise from touch.  The gamepad counts as
     *  neutral while the menu is open. */
    private fun pushPad() {
        val t = touchState
        val g = if (menuOpen) PadState.NEUTRAL else gamepad.state()
        val neutral = PadState.NEUTRAL
        // When the gamepad stick is off-centre, both of its axes are taken, so one stick never
        // mixes sources. With the pad at neutral and touch at (40, -20), touch's (40, -20) is
        // sent. Buttons are ORed, so touch A plus pad B sends both.
        val moveX = if (g.stickX != neutral.stickX || g.stickY != neutral.stickY) g.stickX else t.stickX
        val moveY = if (g.stickX != neutral.stickX || g.stickY != neutral.stickY) g.stickY else t.stickY
        val camX = if (g.cX != neutral.cX || g.cY != neutral.cY) g.cX else t.cX
        val camY = if (g.cX != neutral.cX || g.cY != neutral.cY) g.cY else t.cY
        NativeEngine.setPad(t.buttons or g.buttons, moveX, moveY, camX, camY)
    }

    // --- hardware gamepad -------------------------------------------------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (GamepadInput.fromController(event.source)) {
            // Select or Mode toggles the menu; the whole press is swallowed.
            val menuKey = event.keyCode == KeyEvent.KEYCODE_BUTTON_SELECT ||
                event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE
            if (menu == null) {
                if (menuKey) {
                    // Only the first down acts; repeats and the release are still swallowed so
                    // they never reach super.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) openMenu()
                    return true
                }
                if (gamepad.key(event)) {
                    pushPad()
                    return true
                }
            } else if (event.keyCode == KeyEvent.KEYCODE_BUTTON_B || menuKey) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) closeMenu()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Stick motion is ignored while the menu is up.
        if (menu == null && GamepadInput.fromController(event.source) && gamepad.motion(event)) {
            pushPad()
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    private fun applyControls() {
        val pad = overlay ?: return
        // Settings are percentages: 75 becomes 0.75.
        pad.setLook(settings.controlSize / 100f, settings.controlOpacity / 100f)
        // Opening the menu cancels touches that are still down.
        if (menuOpen) pad.releaseAll()
        // Hidden while the menu is open.
        pad.visibility = if (menuOpen) View.INVISIBLE else View.VISIBLE
        // "Hide controls": keep only the menu button.
        pad.setMenuOnly(settings.hideControls)
    }

    /** Brightness is a window override: 0 or less follows the system
     *  brightness, otherwise the setting is a percentage. */
    private fun applyBrightness() {
        val attrs = window.attributes
        // A setting of 60 becomes 0.6.
        attrs.screenBrightness =
            if (settings.brightness <= 0) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            else settings.brightness / 100f
        window.attributes = attrs
    }

    private fun applyCounter() {
        // Removed first so repeated calls never leave two ticks queued. Reset so the next sample
        // does not span the pause.
        handler.removeCallbacks(countFrames)
        meter.reset()
        counter?.visibility = if (settings.fpsCounter) View.VISIBLE else View.GONE
        counter?.show(null)
        // Poll only while the game is in front.
        if (settings.fpsCounter && inFront) handler.post(countFrames)
    }

    private fun startGame() {
        val disc = intent.data
        val library = GameImporter.library(this)
        if (disc == null || !library.isFile) {
            showEnd("Import your game library and choose your disc image first.")
            return
        }
        // Open the disc read-only here and hand the raw descriptor to the engine.
        val fd = try {
            // detachFd hands ownership of the raw descriptor to the engine, so the
            // ParcelFileDescriptor no longer closes it. Any exception from opening, or a null
            // result, ends in the message below.
            contentResolver.openFileDescriptor(disc, "r")?.detachFd()
        } catch (_: Exception) {
            null
        }
        if (fd == null) {
            showEnd("The disc image cannot be opened.  Choose it again.")
            return
        }
        // Pause and surface calls are gated on this flag, so they never reach the engine after a
        // failed start.
        started = NativeEngine.start(library.absolutePath, fd, RunLog.directory(this).absolutePath)
        if (started) {
            // Watch for the engine ending by itself.
            handler.post(watchEngine)
        } else {
            showEnd("The game is already running.")
        }
    }

    private fun goImmersive() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val wic = WindowInsetsControllerCompat(window, window.decorView)
        wic.hide(WindowInsetsCompat.Type.systemBars())
        wic.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /** One rule: pause while not in front or while asking to leave. */
    private fun applyPause() {
        // The engine runs only when inFront is true and asking is false. Nothing is sent before a
        // successful start.
        if (started) NativeEngine.setPaused(!inFront || asking)
    }

    private fun askToLeave() {
        if (asking) return
        asking = true
        overlay?.releaseAll()
        applyPause()
        AlertDialog.Builder(this)
            .setTitle("Leave the game?")
            .setMessage("Saving is not supported yet: progress will be lost.")
            .setPositiveButton("Leave") { _, _ ->
                // The engine is stopped only on a confirmed exit.
                if (started) NativeEngine.stop()
                finish()
            }
            .setNegativeButton("Keep playing") { _, _ -> closeMenu() }
            // However the dialog was dismissed, clear the flag and resume.
            .setOnDismissListener {
                asking = false
                applyPause()
                goImmersive()
            }
            .show()
    }

    /** Tells the player why the game ended and closes the activity. */
    private fun showEnd(reason: String) {
        // The watcher or a failed start may call this while the activity is already closing.
        if (isFinishing || isDestroyed) return
        // A no-op when no menu is open; otherwise it removes the menu so the dialog is the only
        // thing asking for input.
        closeMenu()
        handler.removeCallbacks(countFrames)
        overlay?.releaseAll()
        AlertDialog.Builder(this)
            .setTitle("The game stopped")
            .setMessage("$reason\n\nTo report this, open Setup and save the log.")
            .setPositiveButton("Close") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    override fun onResume() {
        super.onResume()
        inFront = true
        applyPause()
        // Runs after inFront is set, so the counter tick restarts.
        applyCounter()
    }

    override fun onPause() {
        // Cleared before applyPause and applyCounter so both see the activity as not in front.
        inFront = false
        // Cancel touches still held on the overlay when leaving the foreground.
        overlay?.releaseAll()
        applyPause()
        applyCounter() // cancel the pending tick
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Touches are cancelled whenever focus leaves, for example when a dialog appears.
        if (hasFocus) goImmersive() else overlay?.releaseAll()
    }

    override fun surfaceCreated(holder: SurfaceHolder) { }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Android calls this at least once after surfaceCreated, so the engine gets the surface
        // with its size. surfaceCreated itself is left empty.
        if (started) NativeEngine.surfaceChanged(holder.surface)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (started) NativeEngine.surfaceDestroyed()
    }

    override fun onDestroy() {
        (getSystemService(Context.INPUT_SERVICE) as InputManager)
            .unregisterInputDeviceListener(deviceListener)
        // Clears both pollers and any queued closeMenu post.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
        // Finishing the activity ends the whole process.
        if (isFinishing) android.os.Process.killProcess(android.os.Process.myPid())
    }
}
