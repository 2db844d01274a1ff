/*
 * Renders one row of a word search result list in Jetpack Compose: the word, up to two
 * pronunciation buttons, the translation and a bottom divider. Each instance holds the whole
 * result list and a pick callback, and a lazy list calls it once per visible index. Tapping the
 * padded row area reports that row's item through onPick.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * 单词模式下的 row item（Jetpack Compose 版），点击整行回调 onPick。
 *
 * - 单词用 Theme.textPrimary + bold 18sp
 * - 发音按钮用 [PhoneticButton]
 * - 释义用 Theme.textSecondary 14sp，最多 3 行
 * - 底部分隔线用 Theme.separator
 */
class SearchWordItemContent(
    private val items: List<SearchWordItem>,
    private val onPick: (SearchWordItem) -> Unit,
) {
    /**
     * Emits the row's column and then its divider as two siblings, so the divider sits outside the
     * clickable area.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        // clickable comes before padding, so the 16dp and 12dp padding is also tappable.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(item) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // 单词
            Text(
                item.name ?: "",
                color = Theme.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // 发音按钮（美 / 英两个独立按钮，音标为空时不显示）
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // A null or empty US symbol drops the button; for example, symbol_us "həˈloʊ"
                // gives the label "美 /həˈloʊ/".
                item.symbol_us?.takeIf { it.isNotEmpty() }?.let { sym ->
                    PhoneticButton("美 /$sym/") {
                        // Passes the whole item with isUS set to true and leaves the choice of
                        // what to play to PhoneticSpeaker.
                        PhoneticSpeaker.play(item, isUS = true)
                    }
                }
                // Same rule for the UK symbol, so a row can show zero, one or two buttons.
                item.symbol_en?.takeIf { it.isNotEmpty() }?.let { sym ->
                    PhoneticButton("英 /$sym/") {
                        PhoneticSpeaker.play(item, isUS = false)
                    }
                }
            }
            // 释义
            Text(
                item.translation ?: "",
                color = Theme.textSecondary,
                fontSize = 14.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // 分隔线
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = Theme.separator,
        )
    }
}
