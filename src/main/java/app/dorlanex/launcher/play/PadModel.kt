/*
 * Models an on-screen touch controller by laying out a fixed set of controls sized to the screen,
 * tracking which control each pointer id is holding, and turning those touches into a PadState.
 * Callers feed down, move and up with pointer ids. down binds a finger to the nearest control
 * within reach. move lets push-button and unbound fingers slide between push buttons, while stick
 * and D-pad fingers stay put. state() folds the shared touch map into a button mask plus stick
 * bytes, and isPressed and knob read the same map for drawing.
 */
package app.dorlanex.launcher.play

import kotlin.math.roundToInt

// GameCube pad silhouette: shoulders L R Z on the top strip,
// B A Y X across the face, C stick on the right, D-pad and analog stick on the left,
// start / menu down the middle.
//
// When scale > 1 the placed controls are spread into a non-overlapping arrangement
// and clamped to the screen.
class PadModel(
    width: Float,
    height: Float,
    insetLeft: Float = 0f,
    insetRight: Float = 0f,
    private val scale: Float = 1f,
) {
    /** When true, only [Kind.MENU] controls accept touches. */
    var menuOnly = false

    /**
     * onMenu is fixed when the touch is created, so a finger that started on a menu control stays
     * menu-bound for its whole life even after control changes.
     */
    private class Touch(var control: Control?, var x: Float, var y: Float) {
        val onMenu = control?.kind == Kind.MENU
    }

    /**
     * Keyed by pointer id; insertion order decides which finger knob reads when two fingers share
     * a control.
     */
    private val touches = LinkedHashMap<Int, Touch>()
    /**
     * Layout is drawn on a 170 by 100 grid and unit is the smaller fit, e.g. 2000 by 1000 with no
     * insets gives min(10, 11.76) = 10 px.
     */
    val unit = minOf(height / 100f, (width - insetLeft - insetRight) / 170f)

    /**
     * Positions are grid offsets from the left inset, right inset or centre; a bit of 0 means the
     * control contributes no button bit in state().
     */
    val controls: List<Control> = listOf(
        bar(Kind.BAR, "L", 64, insetLeft + 17f * unit, 11f * unit, 24f, 11f),
        circle(Kind.STICK, "", 0, insetLeft + 22f * unit, height - 52f * unit, 15f),
        circle(Kind.DPAD, "", 0, insetLeft + 25f * unit, height - 18f * unit, 13f),
        bar(Kind.BAR, "R", 32, width - insetRight - 17f * unit, 11f * unit, 24f, 11f),
        bar(Kind.BAR, "Z", 16, width - insetRight - 17f * unit, 24f * unit, 18f, 9f),
        circle(Kind.BUTTON, "A", 256, width - insetRight - 21f * unit, height - 47f * unit, 9f),
        circle(Kind.BUTTON, "B", 512, width - insetRight - 36f * unit, height - 37f * unit, 6.5f),
        circle(Kind.BUTTON, "X", 1024, width - insetRight - 7f * unit, height - 55f * unit, 6f),
        circle(Kind.BUTTON, "Y", 2048, width - insetRight - 25f * unit, height - 63f * unit, 6f),
        circle(Kind.CSTICK, "C", 0, width - insetRight - 24f * unit, height - 17f * unit, 11f),
        bar(Kind.BAR, "START", 4096, width / 2f, height - 16f * unit, 18f, 8f),
        bar(Kind.MENU, "MENU", 0, width / 2f, height - 7f * unit, 18f, 8f),
    ).let { raw ->
        if (scale > 1f) spread(raw, width, height, insetLeft, insetRight, unit * 0.5f) else raw
    }

    /**
     * r is a radius in grid units, so halfW equals halfH; unit must already be set, which its
     * declaration order above guarantees.
     */
    private fun circle(kind: Kind, label: String, bit: Int, x: Float, y: Float, r: Float) =
        Control(kind, label, bit, x, y, r * unit * scale, r * unit * scale)

    /**
     * w and h are full sizes in grid units and are halved into half-extents.
     */
    private fun bar(kind: Kind, label: String, bit: Int, x: Float, y: Float, w: Float, h: Float) =
        Control(kind, label, bit, x, y, w * unit / 2f * scale, h * unit / 2f * scale)

    /**
     * Relaxation: pushes overlapping pairs apart (round pairs along the line between their
     * centres, other pairs along the shallower axis), keeping [gap] between them, then clamps
     * each control into the screen minus the insets. Runs 300 passes.
     */
    private fun spread(
        input: List<Control>, width: Float, height: Float,
        insetLeft: Float, insetRight: Float, gap: Float,
    ): List<Control> {
        // Only centres move during relaxation; the half-sizes stay fixed.
        val x = FloatArray(input.size) { input[it].x }
        val y = FloatArray(input.size) { input[it].y }
        fun isRound(c: Control) = !(c.kind == Kind.BAR || c.kind == Kind.MENU)
        repeat(300) {
            for (i in input.indices) for (j in i + 1 until input.size) {
                val a = input[i]; val b = input[j]
                val dx: Float
                val dy: Float
                val depth: Float
                if (isRound(a) && isRound(b)) {
                    dx = x[i] - x[j]; dy = y[i] - y[j]
                    val d = kotlin.math.hypot(dx, dy)
                    depth = a.halfW + b.halfW + gap - d
                    // Skips just this pair when the circles, plus gap, do not touch.
                    if (depth <= 0f) continue
                    // coincident centres: separate horizontally
                    val nx = if (d < 0.001f) 1f else dx / d
                    val ny = if (d < 0.001f) 0f else dy / d
                    x[i] += nx * depth / 2f
                    y[i] += ny * depth / 2f
                    x[j] -= nx * depth / 2f
                    y[j] -= ny * depth / 2f
                } else {
                    // Overlap per axis including gap; the pair is pushed apart along the smaller
                    // one, half each, e.g. ox 4 and oy 10 moves each centre 2 px horizontally.
                    val ox = (a.halfW + b.halfW + gap) - kotlin.math.abs(x[i] - x[j])
                    val oy = (a.halfH + b.halfH + gap) - kotlin.math.abs(y[i] - y[j])
                    if (ox <= 0f || oy <= 0f) continue
                    if (ox < oy) {
                        val s = if (x[i] >= x[j]) 1f else -1f
                        x[i] += s * ox / 2f; x[j] -= s * ox / 2f
                    } else {
                        val s = if (y[i] >= y[j]) 1f else -1f
                        y[i] += s * oy / 2f; y[j] -= s * oy / 2f
                    }
                }
            }
            for (i in input.indices) {
                val c = input[i]
                // maxOf keeps the upper bound at or above the lower one, because coerceIn throws
                // when a control is wider or taller than the space.
                x[i] = x[i].coerceIn(insetLeft + c.halfW, maxOf(insetLeft + c.halfW, width - insetRight - c.halfW))
                y[i] = y[i].coerceIn(c.halfH, maxOf(c.halfH, height - c.halfH))
            }
        }
        return input.mapIndexed { i, c -> Control(c.kind, c.label, c.bit, x[i], y[i], c.halfW, c.halfH) }
    }

    private fun isPushButton(c: Control) = c.kind == Kind.BUTTON || c.kind == Kind.BAR

    // Nearest control whose own reach contains the point.
    private fun hit(x: Float, y: Float, buttonsOnly: Boolean): Control? {
        var best: Control? = null
        var bestDistance = Float.MAX_VALUE
        for (c in controls) {
            // && binds tighter than ||, so either filter alone skips the control.
            if (buttonsOnly && !isPushButton(c) || menuOnly && c.kind != Kind.MENU) continue
            val dx = x - c.x; val dy = y - c.y
            // Distances are normalised so 1 is the control's edge; bars use the larger axis ratio,
            // circles the radius. A touch 10 px from a button with halfW 8 gives 1.25, which
            // misses the 1.2 reach.
            val d = if (c.kind == Kind.BAR || c.kind == Kind.MENU) maxOf(kotlin.math.abs(dx) / c.halfW, kotlin.math.abs(dy) / c.halfH)
            else kotlin.math.hypot(dx, dy) / c.halfW
            val reach = if (c.kind == Kind.STICK || c.kind == Kind.CSTICK) 1.35f else 1.2f
            if (d <= reach && d < bestDistance) {
                best = c
                bestDistance = d
            }
        }
        return best
    }

    /**
     * A repeated id replaces the earlier touch.
     */
    fun down(id: Int, x: Float, y: Float) { touches[id] = Touch(hit(x, y, false), x, y) }

    fun move(id: Int, x: Float, y: Float) {
        val t = touches[id] ?: return
        val c = t.control
        t.x = x; t.y = y
        when {
            // Leaving the menu sets control to null, so up then reports no activation.
            t.onMenu -> t.control = hit(x, y, false)?.takeIf { it.kind == Kind.MENU }
            // Stick, C stick and D-pad fingers fall through and keep their control however far
            // they drag.
            c == null || isPushButton(c) -> t.control = hit(x, y, true)
        }
    }

    /** @return true if the lifted finger activated the menu. */
    fun up(id: Int): Boolean {
        val t = touches.remove(id) ?: return false
        return t.onMenu && t.control != null
    }

    fun reset() = touches.clear()

    /**
     * Identity check, since Control instances are compared by reference throughout.
     */
    fun isPressed(c: Control) = touches.values.any { it.control === c }

    /** Stick offset in -1..1, clamped to the circle. */
    fun knob(c: Control): Pair<Float, Float> {
        val t = touches.values.firstOrNull { it.control === c } ?: return 0f to 0f
        var dx = (t.x - c.x) / c.halfW
        var dy = (t.y - c.y) / c.halfH
        val m = kotlin.math.hypot(dx, dy)
        // Offsets outside the unit circle are scaled back onto it, e.g. (1.2, 1.6) has length 2
        // and becomes (0.6, 0.8).
        if (m > 1f) { dx /= m; dy /= m }
        return dx to dy
    }

    fun state(): PadState {
        var buttons = 0
        var sx = 128; var sy = 128
        var cx = 128; var cy = 128
        for (c in controls) when (c.kind) {
            Kind.BUTTON, Kind.BAR -> if (isPressed(c)) buttons = buttons or c.bit
            // Every finger on the D-pad ORs in its own directions.
            Kind.DPAD -> for (t in touches.values) if (t.control === c) buttons = buttons or directions(c, t)
            Kind.STICK, Kind.CSTICK -> {
                val (kx, ky) = knob(c)
                // base 128, range 100
                val px = 128 + (kx * RANGE).roundToInt()
                // Y is negated because screen y grows downward, so a knob at the top edge (ky =
                // -1) gives 228 and the output spans 28 to 228.
                val py = 128 - (RANGE * ky).roundToInt()
                if (c.kind == Kind.STICK) { sx = px; sy = py } else { cx = px; cy = py }
            }
            Kind.MENU -> Unit
        }
        return PadState(buttons, sx, sy, cx, cy)
    }

    private fun directions(c: Control, t: Touch): Int {
        val dx = t.x - c.x; val dy = t.y - c.y
        val m = kotlin.math.hypot(dx, dy)
        // A dead zone of 20% of the radius reports no direction.
        if (m < c.halfW * 0.2f) return 0
        var bits = 0
        // bits: 1 left, 2 right, 4 down, 8 up
        if (dx < -m * DIAGONAL) bits = bits or 1
        if (dx > m * DIAGONAL) bits = bits or 2
        if (dy < -m * DIAGONAL) bits = bits or 8
        if (dy > DIAGONAL * m) bits = bits or 4
        return bits
    }

    private companion object {
        const val DIAGONAL = 0.38f
        const val RANGE = 100f
    }
}
