package app.dorlanex.launcher.play

import android.content.Context
import android.graphics.Color
import android.widget.TextView

/** The FPS counter: a small text in the game's top corner, kept clear of the side insets. */
class FpsView(context: Context) : TextView(context) {
    private val margin = (8 * resources.displayMetrics.density).toInt()

    init {
        setTextColor(Color.WHITE)
        setShadowLayer(3f, 0f, 0f, Color.BLACK)
        textSize = 12f
        setPadding(margin, margin, margin, margin)
    }

    /** "NN fps", or nothing for null. */
    fun show(fps: Int?) {
        text = if (fps == null) "" else "$fps fps"
    }

    fun setSideInsets(left: Int, right: Int) {
        setPadding(left + margin, margin, right + margin, margin)
    }
}
