/*
 * Draws one row of the search history list: it looks up the entry at the given index and shows its
 * name, an optional US phonetic line and an optional one-line translation. Tapping the row passes
 * that entry to the pick callback, and a divider follows each row.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * One instance can serve as the item content for every index, since it holds the list and the
 * callback; an index outside items throws on lookup.
 */
internal class HistoryItemContent(
    private val items: List<SearchWordHistoryItem>,
    private val onPick: (SearchWordHistoryItem) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click modifier comes before padding, so the padded margin around the text is part of
        // the tappable area too.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { onPick(item) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left after the arrow and the 12dp
            // spacing, so long text can't push the icon out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = item.name,
                    color = Theme.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The phonetic line appears only when symbolUs is non-null and non-empty; for
                // example, a symbolUs of ab renders as /ab/.
                item.symbolUs?.takeIf { it.isNotEmpty() }?.let { symbolUs ->
                    Text(
                        text = "/$symbolUs/",
                        color = Theme.textSecondary,
                        fontSize = 11.sp,
                    )
                }
                // The translation is skipped when empty and otherwise capped at one ellipsized
                // line, so a long translation doesn't make the row taller.
                if (item.translation.isNotEmpty()) {
                    Text(
                        text = item.translation,
                        color = Theme.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color.Gray)
        }
        // The 16dp start inset matches the row's horizontal padding, so the divider lines up with
        // the text instead of the screen edge.
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = Theme.separator,
        )
    }
}
