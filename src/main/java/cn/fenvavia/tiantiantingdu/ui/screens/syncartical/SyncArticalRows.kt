/*
 * Provides the composable rows of the synced-article list: a header with the English and Chinese
 * titles, and a sentence row. The sentence row reads and writes state it is handed: the play
 * cursor, the playing flag, the visibility click count and a one-slot holder for a play callback.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.syncartical

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.data.model.SyncSentence
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/** 列表头：文章中英文标题。 */
@Composable
internal fun ArticalHeader(nameCn: State<String>, nameEn: State<String>) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The English title comes first and is larger; the Chinese title sits under it.
        Text(nameEn.value, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Theme.textPrimary)
        Text(nameCn.value, fontSize = 14.sp, color = Theme.textSecondary)
    }
}

/**
 * 一句：当前句高亮；点击从这一句开始播放。底栏的"显示"按钮轮换 [visibilityClicks]：
 * 0 中英都显示，1 只显示英文，2 只显示中文。
 */
@Composable
internal fun SentenceRow(
    index: Int,
    item: SyncSentence,
    sentences: List<SyncSentence>,
    playNextRef: Array<(() -> Unit)?>,
    currentIndex: MutableIntState,
    isPlaying: MutableState<Boolean>,
    visibilityClicks: MutableIntState,
) {
    // The cursor must equal this index and the index must lie within sentences for the row to be
    // highlighted.
    val isCurrent = index == currentIndex.intValue && index < sentences.size
    // The click count only grows, so modulo 3 cycles the modes. For example, 4 clicks give 4 % 3 =
    // 1, which shows English only.
    val mode = visibilityClicks.intValue % 3
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isCurrent) Color(0xFF0A7CFF).copy(alpha = 0.06f) else Color.Transparent)
            .clickable {
                // The cursor and playing flag are set before the stored callback runs. When slot 0
                // is null, only the state changes.
                currentIndex.intValue = index
                isPlaying.value = true
                playNextRef[0]?.invoke()
            }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Mode 2 hides the English line and mode 1 hides the Chinese line, so mode 0 shows both.
        if (mode != 2) {
            Text(
                item.name_en.orEmpty(),
                fontSize = 16.sp,
                fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                color = if (isCurrent) Color(0xFF0A7CFF) else Theme.textPrimary,
            )
        }
        if (mode != 1) {
            Text(item.name_cn.orEmpty(), fontSize = 13.sp, color = Theme.textSecondary)
        }
    }
}
