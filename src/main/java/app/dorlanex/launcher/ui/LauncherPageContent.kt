/*
 * Renders one page of a horizontal game pager, deriving a signed offset from the current page and
 * its scroll fraction. That offset drives the card's scale, tilt, shift, drop, fade and cover
 * parallax. The centre card also swells with the shared launchT state. Clicking the centre card
 * sets the shared launching flag, while any other card starts a spring scroll that brings it to
 * the centre.
 */
package app.dorlanex.launcher.ui

import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One pager page: a game card that scales, tilts and fades with its distance from the current page. */
internal class LauncherPageContent(
    private val pager: PagerState,
    private val games: List<Game>,
    private val covers: Map<String, ImageBitmap>,
    private val cardW: Dp,
    private val cardH: Dp,
    private val launchT: State<Float>,
    private val density: Density,
    private val scope: CoroutineScope,
    private val launching: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // Negative for pages to the left. For example, page 3 with current page 2 and fraction
        // 0.25 gives off = 0.75.
        val off = (page - pager.currentPage) - pager.currentPageOffsetFraction
        // Clamped so every page one or more away gets the same minimum focus; off 0.75 gives dist
        // 0.75 and focus 0.25.
        val dist = abs(off).coerceIn(0f, 1f)
        val focus = 1f - dist // 1 at centre, 0 at the side
        val centre = page == pager.currentPage
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // page must index into games, and the cover may be null when no bitmap is keyed by the
            // game id. Parallax is 0.5 at the centre and spans -0.175 to 1.175.
            GameCard(
                game = games[page],
                cover = covers[games[page].id],
                focus = focus,
                parallax = (off.coerceIn(-1.5f, 1.5f) * 0.45f) + 0.5f,
                modifier = Modifier
                    .width(cardW)
                    .height(cardH)
                    .graphicsLayer {
                        // Interpolates from 0.8 at the side to 1 at the centre; focus 0.25 gives
                        // 0.85.
                        val s = (1f - 0.8f) * focus + 0.8f
                        // the centre card grows with launchT
                        val swell = if (centre) launchT.value * 0.22f + 1f else 1f
                        // When launchT is 1, the centre card is scaled by 1.22.
                        scaleX = s * swell
                        scaleY = s * swell
                        // Off 0.75 gives a rotation of -25.5 degrees and a shift of -0.12 card
                        // widths.
                        rotationY = -off.coerceIn(-2f, 2f) * 34f
                        translationX = -off.coerceIn(-2f, 2f) * cardW.toPx() * 0.16f
                        translationY = 18.dp.toPx() * dist
                        alpha = 1f - 0.45f * dist
                        // Scales with screen density, so density 3 gives 42.
                        cameraDistance = this@LauncherPageContent.density.density * 14f
                        transformOrigin = TransformOrigin.Center
                    },
                onCardClick = {
                    // the centre card launches; any other card scrolls to the centre
                    if (centre) {
                        // Only flips the shared flag.
                        launching.value = true
                    } else {
                        // animateScrollToPage suspends, so it runs in a coroutine launched in
                        // scope.
                        scope.launch {
                            pager.animateScrollToPage(
                                page = page,
                                animationSpec = spring(
                                    dampingRatio = 0.8f,
                                    stiffness = 200.0f
                                )
                            )
                        }
                    }
                }
            )
        }
    }
}
