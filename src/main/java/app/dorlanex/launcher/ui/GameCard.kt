/*
 * Draws one game card in the launcher pager: a rounded box whose shadow grows with focus, filled
 * with the cover or, without one, the title.
 */
package app.dorlanex.launcher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One game's card: its cover, shifted sideways by [parallax] (0.5 centred), or a plain placeholder
 * with the title. [focus] is 1 for the centred card and 0 for a side card.
 */
@Composable
fun GameCard(
    game: Game,
    cover: ImageBitmap?,
    focus: Float,
    parallax: Float,
    modifier: Modifier = Modifier,
    onCardClick: () -> Unit,
) {
    // One shape for shadow and clip, so the shadow follows the corners; shadow comes before clip,
    // or the clip would cut it off.
    val shape = RoundedCornerShape(18.dp)
    // Elevation is 16 dp times focus: 16 for the centred card, 0 at the side, 8 halfway.
    Box(
        modifier
            .shadow((16 * focus).dp, shape)
            .clip(shape)
            .background(Color(0xFF2A2D4A))
            .clickable(onClick = onCardClick)
            .semantics { contentDescription = game.title },
        contentAlignment = Alignment.Center,
    ) {
        if (cover != null) {
            // Crop fills the card and cuts the overflow; the bias picks which part shows, parallax
            // 0..1 mapped to -1..1, so 0.5 gives 0, the centre, and 0 shows the left edge.
            Image(
                cover,
                contentDescription = "Cover",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alignment = BiasAlignment(parallax * 2f - 1f, 0f),
            )
        } else {
            Text(
                game.title,
                modifier = Modifier.padding(16.dp),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
