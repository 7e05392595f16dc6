package app.dorlanex.launcher.play

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

/**
 * Transparent View laid over the game surface (overlay controls mode). All the gesture logic
 * lives in [PadModel]; this just feeds it pointer events, draws the pad, and reports
 * changed state via [onState] plus the menu gesture via [onMenu].
 *
 * Down/up events are routed to the model by pointer id; a move event passes every current
 * pointer's position on to the model.
 */
class TouchOverlayView(
    context: Context,
    private val onMenu: () -> Unit,
    private val onState: (PadState) -> Unit
) : View(context) {

    /**
     * Hides everything on the pad except the menu button. Kept as a field here as well as
     * in the model because the model gets rebuilt from scratch on every resize/inset change
     * (see rebuild() below), and the flag has to survive that like the other per-layout
     * settings this view tracks.
     */
    private var menuOnly = false

    /** Layout and gesture state for the current size; null until the view has a size. */
    private var model: PadModel? = null
    /**
     * Last state sent to onState; publish() calls back only when the new state differs from it.
     */
    private var last: PadState? = null
    private var sizeScale = 1f
    private var opacity = 1f
    private var insetLeft = 0
    private var insetRight = 0

    fun setMenuOnly(only: Boolean) {
        // Skipping an unchanged flag avoids resetting buttons that are still held.
        if (only == menuOnly) return
        menuOnly = only
        // Reset before flipping visibility so no button stays latched.
        model?.apply { reset(); menuOnly = only }
        publish()
        invalidate()
    }

    /**
     * Size and opacity of the touch controls. Size changes the model's control hit areas,
     * so it needs a rebuild; opacity only fades the drawing, on top of each kind's own
     * dim/bright alpha (see scaleAlpha), so it can't flatten that distinction.
     */
    fun setLook(size: Float, alpha: Float) {
        if (size == sizeScale && alpha == opacity) return
        val sizeChanged = size != sizeScale
        sizeScale = size
        opacity = alpha
        // Opacity alone only alters the drawing, so a redraw is enough.
        if (sizeChanged) rebuild() else invalidate()
    }

    /** Scales one of the kind's own alpha values (a fixed 0..255) by the opacity setting,
     *  preserving the difference between bright/dim states instead of overriding them. */
    private fun scaleAlpha(value: Int): Int = (value * opacity).toInt().coerceIn(0, 255)

    /** Side gutters (e.g. display cutouts) handed to the model; a change rebuilds the layout. */
    fun setSideInsets(left: Int, right: Int) {
        if (left == insetLeft && right == insetRight) return
        insetLeft = left
        insetRight = right
        rebuild()
    }

    /** Drop all ownership/latches so no button stays stuck. */
    fun releaseAll() {
        model?.reset()
        publish()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuild()
    }

    private fun rebuild() {
        // Zero width or height leaves no model, so touches are refused and nothing is drawn.
        model = if (width > 0 && height > 0)
            PadModel(width.toFloat(), height.toFloat(), insetLeft.toFloat(), insetRight.toFloat(), sizeScale)
                .apply { menuOnly = this@TouchOverlayView.menuOnly }
        else null
        // Existing touches no longer match the new layout; the new model starts from neutral.
        publish()
        invalidate()
    }

    private fun publish() {
        // A null model reports NEUTRAL, so losing the size releases every input downstream.
        val st = model?.state() ?: PadState.NEUTRAL
        if (st != last) {
            last = st
            onState(st)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false before the view has a size also declines the rest of that gesture.
        val m = model ?: return false
        // Read from the last published state before the model changes, so the haptic check
        // compares two published states.
        val beforeButtons = last?.buttons ?: 0
        var wantMenu = false

        // actionIndex picks the changing pointer only for down/up events; ACTION_MOVE walks every
        // pointer instead.
        val pointerIndex = event.actionIndex
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                m.down(event.getPointerId(pointerIndex), event.getX(pointerIndex), event.getY(pointerIndex))
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.pointerCount) {
                    m.move(event.getPointerId(i), event.getX(i), event.getY(i))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                wantMenu = m.up(event.getPointerId(pointerIndex))
            // A cancel drops every pointer and latch at once.
            MotionEvent.ACTION_CANCEL -> m.reset()
        }

        publish()

        // now and beforeButtons.inv() keeps only bits newly set since the last publish; before
        // 0b0101 and now 0b0111 gives 0b0010, so one buzz.
        val now = last?.buttons ?: 0
        // Haptic on every newly pressed button (not on release - that just reads as noise).
        if (now and beforeButtons.inv() != 0) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        invalidate()

        // The menu callback runs last, after the new state is published and the redraw queued.
        if (wantMenu) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            onMenu()
        }
        // True keeps the whole pointer stream coming, even for touches that hit no control.
        return true
    }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        strokeJoin = Paint.Join.ROUND
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(200, 255, 255, 255)
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    /**
     * One Path is reused for every arm triangle and reset before each, so no Path is created per
     * draw.
     */
    private val tri = Path()

    override fun onDraw(canvas: Canvas) {
        val m = model ?: return
        // Stroke width follows the size setting; unit 10 at sizeScale 1.5 gives 7.5.
        val lineW = m.unit * 0.5f * sizeScale
        line.strokeWidth = lineW
        text.color = Color.argb(scaleAlpha(200), 255, 255, 255)

        for (c in m.controls) {
            // Menu-only mode: skip every control but the menu button. The others stay in
            // the model; they are just not drawn.
            if (menuOnly && c.kind != Kind.MENU) continue
            val pressed = m.isPressed(c)
            // fill is shared with the stick and D-pad drawing, which recolor it, so it is set
            // again for every control.
            fill.color = Color.argb(scaleAlpha(if (pressed) 120 else 40), 255, 255, 255)
            line.color = Color.argb(scaleAlpha(if (pressed) 220 else 110), 255, 255, 255)
            // Scale multi-char labels down to fit; single-char labels fill the button.
            text.textSize = if (c.label.length > 1) c.halfH * 0.9f else c.halfH
            // Vertically center the label between ascent and descent rather than on the
            // baseline. Unused for MENU (drawThreeLines centers its own bars) and D-PAD.
            val textY = c.y - (text.ascent() + text.descent()) / 2f

            when (c.kind) {
                // drawPill() rounds both BAR and MENU by c.halfH, not c.halfW.
                Kind.BAR, Kind.MENU -> {
                    drawPill(canvas, c)
                    if (c.kind == Kind.MENU) drawThreeLines(canvas, c)
                    else canvas.drawText(c.label, c.x, textY, text)
                }
                Kind.BUTTON -> {
                    canvas.drawCircle(c.x, c.y, c.halfW, fill)
                    canvas.drawCircle(c.x, c.y, c.halfW, line)
                    canvas.drawText(c.label, c.x, textY, text)
                }
                Kind.DPAD -> drawDpad(canvas, c, m.state().buttons)
                Kind.STICK, Kind.CSTICK -> {
                    // base ring
                    fill.color = Color.argb(scaleAlpha(30), 255, 255, 255)
                    canvas.drawCircle(c.x, c.y, c.halfW, fill)
                    canvas.drawCircle(c.x, c.y, c.halfW, line)
                    // knob, offset by the stick's current deflection
                    val (kx, ky) = m.knob(c)
                    // Knob travel is 0.7 of the radius; with halfW 100 and kx 1 the knob center
                    // sits 70 right of c.x.
                    val knobX = c.x + c.halfW * kx * 0.7f
                    val knobY = c.y + c.halfH * ky * 0.7f
                    // Solid, no outline.
                    fill.color = if (c.kind == Kind.CSTICK)
                        // The C-stick knob gets a contrasting color.
                        Color.argb(scaleAlpha(if (pressed) 190 else 100), 255, 214, 64)
                    else
                        Color.argb(scaleAlpha(if (pressed) 160 else 80), 255, 255, 255)
                    canvas.drawCircle(knobX, knobY, c.halfW * 0.5f, fill)
                    // Label drawn after the knob so it sits on top, inside the moving knob.
                    if (c.label.isNotEmpty()) {
                        text.textSize = c.halfH * 0.5f
                        val labelY = knobY - (text.ascent() + text.descent()) / 2f
                        canvas.drawText(c.label, knobX, labelY, text)
                    }
                }
            }
        }
    }

    /** Filled rounded rect + outline, used by both the BAR and the MENU controls. */
    private fun drawPill(canvas: Canvas, c: Control) {
        val left = c.x - c.halfW
        val top = c.y - c.halfH
        val right = c.x + c.halfW
        val bottom = c.y + c.halfH
        // A radius of halfH gives fully round ends whenever halfW is at least halfH.
        val ry = c.halfH
        canvas.drawRoundRect(left, top, right, bottom, ry, ry, fill)
        canvas.drawRoundRect(left, top, right, bottom, ry, ry, line)
    }

    /** Three side-by-side vertical bars for the menu button, drawn as filled rounded rects
     *  with the label paint. */
    private fun drawThreeLines(canvas: Canvas, c: Control) {
        val barW = c.halfH * 0.16f
        for (i in -1..1) {
            val lx = c.x + i * c.halfH * 0.55f
            canvas.drawRoundRect(
                lx - barW / 2f, c.y - c.halfH * 0.45f,
                lx + barW / 2f, c.y + c.halfH * 0.45f,
                barW / 2f, barW / 2f, text
            )
        }
    }

    /** A + dpad: each arm is its own rounded-rect piece whose fill brightens when its
     *  direction is held, with a filled triangle near the arm's outer end pointing outward. */
    private fun drawDpad(canvas: Canvas, c: Control, buttons: Int) {
        val out = c.halfW
        // With halfW 90, arm is 30: the center square spans ±30 and each arm runs from 30 to 90.
        val arm = out / 3   // thirds of the cross
        val tipHalfWidth = arm * 0.55f

        fun drawArm(bit: Int, x0: Float, y0: Float, x1: Float, y1: Float, ux: Float, uy: Float) {
            val lit = buttons and bit != 0
            fill.color = Color.argb(scaleAlpha(if (lit) 150 else 50), 255, 255, 255)
            canvas.drawRoundRect(x0, y0, x1, y1, arm * 0.3f, arm * 0.3f, fill)
            canvas.drawRoundRect(x0, y0, x1, y1, arm * 0.3f, arm * 0.3f, line)

            // filled triangle pointing in (ux, uy)
            val cx = (x0 + x1) / 2f + ux * arm * 0.1f
            val cy = (y0 + y1) / 2f + uy * arm * 0.1f
            // (-uy, ux) is u turned a quarter turn, giving the direction of the triangle's base.
            val px = -uy   // perpendicular
            val py = ux
            tri.reset()
            // The tip sits tipHalfWidth ahead of the arm center along u; the base corners sit 0.7
            // of that behind, tipHalfWidth to either side.
            tri.moveTo(cx + ux * tipHalfWidth, cy + uy * tipHalfWidth)
            tri.lineTo(cx - ux * tipHalfWidth * 0.7f + px * tipHalfWidth, cy - uy * tipHalfWidth * 0.7f + py * tipHalfWidth)
            tri.lineTo(cx - ux * tipHalfWidth * 0.7f - px * tipHalfWidth, cy - uy * tipHalfWidth * 0.7f - py * tipHalfWidth)
            tri.close()
            // Triangle is brighter than the arm's fill in both states, and brighter still when lit.
            mark.color = Color.argb(scaleAlpha(if (lit) 255 else 170), 255, 255, 255)
            canvas.drawPath(tri, mark)
        }

        // up, down, left, right arms
        drawArm(8, c.x - arm, c.y - out, c.x + arm, c.y - arm, 0f, -1f)
        drawArm(4, c.x - arm, c.y + arm, c.x + arm, c.y + out, 0f, 1f)
        drawArm(1, c.x - out, c.y - arm, c.x - arm, c.y + arm, -1f, 0f)
        drawArm(2, c.x + arm, c.y - arm, c.x + out, c.y + arm, 1f, 0f)
    }
}
