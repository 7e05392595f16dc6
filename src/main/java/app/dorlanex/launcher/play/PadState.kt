/*
 * Immutable reading of one pad, holding a button bitmask and four stick axes neutral at 128.
 */
package app.dorlanex.launcher.play

data class PadState(
    val buttons: Int,   // button bitmask
    val stickX: Int,    // neutral 128
    val stickY: Int,
    val cX: Int,
    val cY: Int,
) {
    companion object {
        val NEUTRAL = PadState(0, 128, 128, 128, 128)
    }
}
