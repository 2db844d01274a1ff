/*
 * Draws one word entry as a full-width white card: the word and its US phonetic sit on the left,
 * and the translation sits in a tinted box on the right. Being selected changes the card's border
 * colour and the box's colour. A tap calls onClick with no ripple. Each side can be hidden on its
 * own through coverIf, using coverWord or coverTranslation.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun WordRow(
    word: UnitWord,
    selected: Boolean,
    coverWord: Boolean,
    coverTranslation: Boolean,
    onClick: () -> Unit,
) {
    // Remembered so the same interaction source survives recomposition; with indication set to
    // null below, taps show no visual feedback.
    val interactionSource = remember { MutableInteractionSource() }

    // The unselected border is white on a white background, so it is invisible but keeps its 2.dp
    // width. Selecting a row therefore only changes colour and does not shift the layout. The
    // padding comes after clickable, so the padded edge is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(
                width = 2.dp,
                color = if (selected) Color(0xFF1592FF) else Color.White,
                shape = RoundedCornerShape(16.dp),
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onClick() }
            )
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both this column and the translation box use weight 1f, so each gets half the row width
        // after padding.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = coloredWordText(word.name.orEmpty(), word.letterSplits),
                modifier = Modifier.coverIf(coverWord),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )

            // The phonetic appears only when it is non-null and non-empty. It is wrapped in
            // slashes, so "kæt" shows as "/kæt/". The coverWord flag hides it along with the word.
            word.symbol_us
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    Text(
                        text = "/$it/",
                        modifier = Modifier.coverIf(coverWord),
                        color = Color(0xFF013782),
                        fontSize = 11.5.sp,
                    )
                }
        }

        // The box keeps a minimum height of 70.dp even for short translations. It turns a darker
        // blue while the row is selected.
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 70.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (selected) Color(0xFFDFF0FF) else Color(0xFFF3F9FF))
                .padding(horizontal = 10.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = word.translation.orEmpty(),
                modifier = Modifier.coverIf(coverTranslation),
                color = Color(0xFF666666),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
