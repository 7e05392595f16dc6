/*
 * Keeps the in-game menu options as an immutable value that is rebuilt on every read rather than
 * edited in place. A caller gets the stored values with load, makes a changed copy, and writes it
 * back with save. Both methods use the same key constants and the same store. Only load clamps
 * values, so a saved out-of-range value stays on disk but comes back clamped.
 */
package app.dorlanex.launcher.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The in-game menu's graphics, sound and control settings, persisted in the
 * "game_menu" SharedPreferences.
 */
data class GameSettings(
    val fpsCounter: Boolean = false,
    val muted: Boolean = false,
    val resolution: Int = 100,
    val antiAliasing: Int = 0,
    val sharpen: Boolean = false,
    val fillScreen: Boolean = false,
    val brightness: Int = 0,
    val hideControls: Boolean = false,
    val controlSize: Int = 100,
    val controlOpacity: Int = 100,
    /**
     * When on, the resolution handed to the engine is offset by 1000
     * (see [engineResolution]).
     */
    val autoResolution: Boolean = true,
) {
    /**
     * The resolution value passed to the engine: with [autoResolution] on it is
     * [resolution] + 1000, otherwise [resolution] unchanged.
     */
    val engineResolution: Int
        get() = if (autoResolution) resolution + 1000 else resolution

    /**
     * Writes all eleven values unclamped. apply updates the in-memory preferences at once and
     * writes to disk in the background, so a load right after this already sees the new values.
     */
    fun save(context: Context) {
        store(context).edit()
            .putBoolean(FPS, fpsCounter)
            .putBoolean(MUTE, muted)
            .putInt(RESOLUTION, resolution)
            .putInt(AA, antiAliasing)
            .putBoolean(SHARPEN, sharpen)
            .putBoolean(FILL, fillScreen)
            .putInt(BRIGHTNESS, brightness)
            .putBoolean(HIDE, hideControls)
            .putInt(CSIZE, controlSize)
            .putInt(COPACITY, controlOpacity)
            .putBoolean(AUTO_RES, autoResolution)
            .apply()
    }

    companion object {
        /** The range the stored resolution is clamped to on [load]. */
        const val MIN_RESOLUTION = 20
        const val MAX_RESOLUTION = 200

        /**
         * Shared by save and load. Renaming a key leaves the old stored value unread, and that
         * setting falls back to its default.
         */
        private const val FPS = "fps_counter"
        private const val MUTE = "mute"
        private const val RESOLUTION = "resolution"
        private const val AA = "anti_aliasing"
        private const val SHARPEN = "sharpen"
        private const val FILL = "fill_screen"
        private const val BRIGHTNESS = "brightness"
        private const val HIDE = "hide_controls"
        private const val CSIZE = "control_size"
        private const val COPACITY = "control_opacity"
        private const val AUTO_RES = "auto_resolution"

        /**
         * Both save and load go through this, so they always use the same file name and private
         * mode.
         */
        private fun store(context: Context): SharedPreferences =
            context.getSharedPreferences("game_menu", Context.MODE_PRIVATE)

        /**
         * Missing keys get the constructor defaults. Stored values are then clamped, e.g.
         * resolution 250 becomes 200 and 5 becomes 20. Brightness at or below 0 becomes 0,
         * otherwise it is clamped to 5..100, so 3 becomes 5.
         */
        fun load(context: Context): GameSettings {
            val p = store(context)
            return GameSettings(
                fpsCounter = p.getBoolean(FPS, false),
                muted = p.getBoolean(MUTE, false),
                resolution = p.getInt(RESOLUTION, 100).coerceIn(MIN_RESOLUTION, MAX_RESOLUTION),
                antiAliasing = p.getInt(AA, 0).coerceIn(0, 2),
                sharpen = p.getBoolean(SHARPEN, false),
                fillScreen = p.getBoolean(FILL, false),
                brightness = p.getInt(BRIGHTNESS, 0).let { if (it <= 0) 0 else it.coerceIn(5, 100) },
                hideControls = p.getBoolean(HIDE, false),
                controlSize = p.getInt(CSIZE, 100).coerceIn(50, 150),
                controlOpacity = p.getInt(COPACITY, 100).coerceIn(10, 100),
                autoResolution = p.getBoolean(AUTO_RES, true),
            )
        }
    }
}
