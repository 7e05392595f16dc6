package app.dorlanex.launcher.play

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorlanex.launcher.Fixtures.ctx
import app.dorlanex.launcher.data.GameSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules that the touch controls and the in-game menu rest on. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    // 1700 x 800 gives a unit of 8 px.
    private val pad = PadModel(1700f, 800f)

    private fun control(label: String) = pad.controls.first { it.label == label || it.kind.name == label }

    private fun buttonsAt(x: Float, y: Float): Int {
        pad.reset()
        pad.down(1, x, y)
        return pad.state().buttons
    }

    @Test
    fun buttonsReachAFifthPastTheirEdgeAndSticksMore() {
        val a = control("A")
        assertEquals(256, buttonsAt(a.x + a.halfW * 1.19f, a.y))
        assertEquals(0, buttonsAt(a.x + a.halfW * 1.25f, a.y))
        val stick = control("STICK")
        pad.reset()
        pad.down(1, stick.x + stick.halfW * 1.3f, stick.y)
        assertEquals(PadState(0, 228, 128, 128, 128), pad.state())
        pad.down(1, stick.x + stick.halfW * 1.4f, stick.y)
        assertEquals(PadState.NEUTRAL, pad.state())
    }

    @Test
    fun dpadHasADeadZoneAndDiagonals() {
        val dpad = control("DPAD")
        assertEquals(0, buttonsAt(dpad.x + dpad.halfW * 0.15f, dpad.y))
        assertEquals(1 or 8, buttonsAt(dpad.x - 50f, dpad.y - 50f))
        assertEquals(2, buttonsAt(dpad.x + 50f, dpad.y + 10f))
        assertEquals(4, buttonsAt(dpad.x, dpad.y + 50f))
    }

    @Test
    fun sticksAreClampedToTheirCircleAndKeepTheFinger() {
        val c = control("C")
        pad.down(1, c.x, c.y)
        pad.move(1, c.x + c.halfW * 0.5f, c.y - c.halfW * 2f)
        assertEquals(PadState(0, 128, 128, 152, 225), pad.state())
        // A stick finger that slides over a button keeps the stick; a button finger slides on.
        val b = control("B")
        pad.move(1, b.x, b.y)
        assertEquals(0, pad.state().buttons)
        val a = control("A")
        pad.down(2, a.x, a.y)
        pad.move(2, b.x, b.y)
        assertEquals(512, pad.state().buttons)
    }

    @Test
    fun menuCountsOnlyWhenTheFingerThatLandedOnItLiftsOnIt() {
        val menu = control("MENU")
        pad.down(1, menu.x, menu.y)
        pad.move(1, menu.x, menu.y - 300f)
        assertFalse(pad.up(1))
        pad.down(2, menu.x, menu.y)
        pad.move(2, menu.x, menu.y - 300f)
        pad.move(2, menu.x, menu.y)
        assertTrue(pad.up(2))
        pad.down(3, menu.x, menu.y - 300f)
        pad.move(3, menu.x, menu.y)
        assertFalse(pad.up(3))
        pad.menuOnly = true
        assertEquals(0, buttonsAt(control("START").x, control("START").y))
    }

    @Test
    fun loadClampsStoredSettings() {
        val stored = ctx.getSharedPreferences("game_menu", 0).edit()
        stored.putInt("resolution", 10).putInt("anti_aliasing", 5).putInt("brightness", 3)
            .putInt("control_size", 30).putInt("control_opacity", 500).commit()
        assertEquals(
            GameSettings(resolution = 20, antiAliasing = 2, brightness = 5, controlSize = 50, controlOpacity = 100),
            GameSettings.load(ctx),
        )
        stored.putInt("resolution", 900).putInt("brightness", -7).putInt("control_opacity", 1).commit()
        assertEquals(GameSettings(resolution = 200, antiAliasing = 2, controlSize = 50, controlOpacity = 10), GameSettings.load(ctx))
        stored.putInt("brightness", 250).commit()
        assertEquals(100, GameSettings.load(ctx).brightness)
    }
}
