/*
 * Renders the dictionary card for a tapped word inside a scrolling white column. While isLoading
 * is true it shows only a spinner. Otherwise it shows a header with the word, an optional phonetic
 * and a speaker icon, then the definition lines or a not-found message, an optional source footer
 * and an optional add button. All data comes from DictPopupInfo and the two callbacks, and the
 * only state it keeps is its remembered scroll position. sourceLabel turns the raw source string
 * into the footer text, and HorizontalDividerAsBox draws the thin separators between sections.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * 点词后弹出的词典释义底部卡片。
 *
 * 展示：单词 + 音标 + 发音按钮、释义列表、释义来源；showAddButton 为 true 时下方追加
 * "加入生词本" 按钮，点击触发 [onAddToVocab]。
 */
@Composable
fun DictPopupSheet(
    info: DictPopupInfo,
    isLoading: Boolean,
    showAddButton: Boolean,
    onAddToVocab: () -> Unit,
    onPlayAudio: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .heightIn(min = 150.dp)
            .verticalScroll(rememberScrollState())
            .padding(15.dp),
    ) {
        // Returning from the Column lambda skips every section below, so no header, definitions,
        // footer or button appear while loading, even if info already has content.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 30.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
            return@Column
        }

        // 标题：单词 + 音标 + 发音按钮
        if (info.word.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(text = info.word, color = Color(0xFF333333), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    // The phonetic line appears only when phonetic is non-null and non-empty; in
                    // both other cases the line is simply omitted.
                    info.phonetic?.takeIf { it.isNotEmpty() }?.let { ph ->
                        Text(text = ph, color = Color(0xFF666666), fontSize = 14.sp, fontStyle = FontStyle.Italic)
                    }
                }
                // The 24 dp icon itself is the click target, with no padding added to enlarge the
                // touch area.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = "播放发音",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { onPlayAudio() },
                    tint = Color(0xFF4A72FF),
                )
            }
            Spacer(Modifier.size(10.dp))
            HorizontalDividerAsBox()
            Spacer(Modifier.size(10.dp))
        }

        // 释义列表或空提示
        if (info.entries.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "未找到该单词的释义", color = Color(0xFF999999), fontSize = 14.sp)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Each entry becomes one full-width Text, kept in list order and spaced 5 dp
                // apart.
                info.entries.forEach { line ->
                    Text(
                        text = line,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF555555),
                        fontSize = 16.sp,
                        lineHeight = 26.sp,
                    )
                }
            }
        }

        // 来源行（来源为空时整行省略）
        sourceLabel(info.source)?.let { src ->
            Spacer(Modifier.size(15.dp))
            // The divider and spacing belong to the footer, so they appear only when sourceLabel
            // returns a label.
            HorizontalDividerAsBox()
            Spacer(Modifier.size(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted spacer takes all remaining width and pushes the source text to the
                // right edge.
                Spacer(Modifier.weight(1f))
                Text(text = src, color = Color(0xFF999999), fontSize = 12.sp)
            }
        }

        // The button comes after the footer, so it is always the last item in the card; the whole
        // rounded row, not only its text, receives the click.
        if (showAddButton) {
            Spacer(Modifier.size(14.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Theme.primary)
                    .clickable { onAddToVocab() }
                    .padding(vertical = 11.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Star,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.White,
                )
                Spacer(Modifier.size(6.dp))
                Text(text = "加入生词本", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Matches the source exactly: "local" and "cache" get their own labels, null gives null so the
 * footer is dropped, and any other non-null value is labelled as a network lookup.
 */
private fun sourceLabel(source: String?): String? = when (source) {
    "local" -> "本地词典"
    "cache" -> "缓存"
    null -> null
    else -> "网络查询"
}

/** 仅作分割线用的私有细线。 */
@Composable
private fun HorizontalDividerAsBox() {
    // A 1 dp filled Box is used as the separator, and it stretches across the full width available
    // inside the card's padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color(0xFFEEEEEE)),
    )
}
