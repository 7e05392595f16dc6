/*
 * Packages ten captured GameMenu arguments as a function object that takes a Composer and an Int,
 * so the same call can be repeated later with whatever composer is supplied.
 */
package app.dorlanex.launcher.ui

import androidx.compose.runtime.Composer

// Re-invokes a GameMenu lambda with the captured arguments and the given composer.
class GameMenuRecomposeLambda(
    val label: String,
    val subtitle: String,
    val width: Int,
    val height: Int,
    val iconSize: Int,
    val selectedSize: Int,
    val defaultValue: String,
    val onClick: (Int) -> Unit,
    val iconRes: Int,
    val iconTint: Int
) : (Composer, Int) -> Any? {
    /**
     * Passes every stored field in declaration order, then the caller's composer and changed
     * value, and returns gameMenuLambda's result unchanged.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        gameMenuLambda(
                label,
                subtitle,
                width,
                height,
                iconSize,
                selectedSize,
                defaultValue,
                onClick,
                iconRes,
                iconTint,
                composer,
                changed
            )
}
