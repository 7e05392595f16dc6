package app.dorlanex.launcher.play

import android.view.Surface

/** The game engine's native calls; the engine runs libgame.so with the disc and draws on the surface. */
object NativeEngine {
    init {
        System.loadLibrary("engine")
    }

    /** Starts a run; false while another run is under way. The engine takes over [discFd]. */
    external fun start(libraryPath: String, discFd: Int, logDir: String): Boolean

    /** 0 not started, 1 running, 2 paused, 3 stopped by itself (see [message]). */
    external fun state(): Int

    external fun message(): String

    /** Pictures drawn since the run started. */
    external fun pictures(): Long

    external fun setPaused(paused: Boolean)

    external fun stop()

    external fun setPad(buttons: Int, stickX: Int, stickY: Int, cX: Int, cY: Int)

    external fun setMuted(muted: Boolean)

    external fun setResolution(resolution: Int)

    external fun setAntiAliasing(level: Int)

    external fun setSharpen(on: Boolean)

    external fun setFill(on: Boolean)

    external fun surfaceChanged(surface: Surface)

    external fun surfaceDestroyed()
}
