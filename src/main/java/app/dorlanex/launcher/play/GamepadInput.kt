package app.dorlanex.launcher.play

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.roundToInt

/** Reads controller buttons and sticks, per device, into one PadState with PadModel's bits. */
class GamepadInput {
    private class Device {
        var keys = 0
        var hat = 0
        var stickX = 128
        var stickY = 128
        var cX = 128
        var cY = 128
    }

    private val devices = LinkedHashMap<Int, Device>()

    private fun device(id: Int) = devices.getOrPut(id) { Device() }

    /** True when the key is a controller button this pad knows; presses and releases are kept. */
    fun key(event: KeyEvent): Boolean {
        val bit = KEYS[event.keyCode] ?: return false
        val d = device(event.deviceId)
        when (event.action) {
            KeyEvent.ACTION_DOWN -> d.keys = d.keys or bit
            KeyEvent.ACTION_UP -> d.keys = d.keys and bit.inv()
        }
        return true
    }

    /** Takes the left stick, the right stick and the hat of a controller's move. */
    fun motion(event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_MOVE) return false
        val d = device(event.deviceId)
        d.stickX = axis(event.getAxisValue(MotionEvent.AXIS_X))
        d.stickY = axis(-event.getAxisValue(MotionEvent.AXIS_Y))
        d.cX = axis(event.getAxisValue(MotionEvent.AXIS_Z))
        d.cY = axis(-event.getAxisValue(MotionEvent.AXIS_RZ))
        val hx = event.getAxisValue(MotionEvent.AXIS_HAT_X)
        val hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        d.hat = (if (hx < -0.5f) 1 else 0) or (if (hx > 0.5f) 2 else 0) or
            (if (hy > 0.5f) 4 else 0) or (if (hy < -0.5f) 8 else 0)
        return true
    }

    /** All devices merged: buttons ORed, each stick from the first device that moves it. */
    fun state(): PadState {
        var buttons = 0
        var stick = 128 to 128
        var c = 128 to 128
        for (d in devices.values) {
            buttons = buttons or d.keys or d.hat
            if (stick == 128 to 128) stick = d.stickX to d.stickY
            if (c == 128 to 128) c = d.cX to d.cY
        }
        return PadState(buttons, stick.first, stick.second, c.first, c.second)
    }

    fun removed(deviceId: Int) {
        devices.remove(deviceId)
    }

    fun clear() = devices.clear()

    companion object {
        private val KEYS = mapOf(
            KeyEvent.KEYCODE_BUTTON_A to 256,
            KeyEvent.KEYCODE_BUTTON_B to 512,
            KeyEvent.KEYCODE_BUTTON_X to 1024,
            KeyEvent.KEYCODE_BUTTON_Y to 2048,
            KeyEvent.KEYCODE_BUTTON_START to 4096,
            KeyEvent.KEYCODE_BUTTON_L1 to 64,
            KeyEvent.KEYCODE_BUTTON_R1 to 32,
            KeyEvent.KEYCODE_BUTTON_Z to 16,
            KeyEvent.KEYCODE_DPAD_LEFT to 1,
            KeyEvent.KEYCODE_DPAD_RIGHT to 2,
            KeyEvent.KEYCODE_DPAD_DOWN to 4,
            KeyEvent.KEYCODE_DPAD_UP to 8,
        )

        /** Axis -1..1 to PadModel's range: 128 centred, 100 either way. */
        private fun axis(v: Float) = 128 + (v.coerceIn(-1f, 1f) * 100f).roundToInt()

        private val CONTROLLER_SOURCES =
            intArrayOf(InputDevice.SOURCE_GAMEPAD, InputDevice.SOURCE_JOYSTICK, InputDevice.SOURCE_DPAD)

        /** Called for every key and motion event, so it allocates nothing. */
        fun fromController(source: Int): Boolean = CONTROLLER_SOURCES.any { source and it == it }
    }
}
