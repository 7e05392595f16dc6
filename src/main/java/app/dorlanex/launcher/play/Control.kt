package app.dorlanex.launcher.play

/** The kinds of touch control that PadModel lays out. */
enum class Kind { BAR, STICK, DPAD, BUTTON, CSTICK, MENU }

/**
 * One touch control: its centre and half extents in pixels, and the button bit it sets. Compared
 * by identity, since two controls may share every value.
 */
class Control(
    val kind: Kind,
    val label: String,
    val bit: Int,
    val x: Float,
    val y: Float,
    val halfW: Float,
    val halfH: Float,
)
