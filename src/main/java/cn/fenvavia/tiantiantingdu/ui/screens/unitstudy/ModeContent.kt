/*
 * Lays out the unit study screen's mode area: a tab row on top, then a light panel that fills the
 * remaining height and shows word learning or text reading content according to studyMode. The
 * panel's corner shape is chosen from the same studyMode and isReadingAvailable values that drive
 * the tabs. Tapping a tab only calls model.switchMode with 0 or 1; the new studyMode must come
 * back in through the caller.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/* ▷▷▷▷ 模式内容 ▷▷▷▷ */

@Composable
internal fun ModeContent(
    model: UnitStudyViewModel,
    studyMode: Int,
    isReadingAvailable: Boolean
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── 顶部模式切换按钮 ──
        ModeTabsRow(model = model, studyMode = studyMode, isReadingAvailable = isReadingAvailable)

        // ── 浅色内容区域 ──
        val density = LocalDensity.current
        // The radius is converted to pixels for SelectiveCornerShape; for example, at density 2.0
        // this gives 40f.
        val topRadiusPx = with(density) { 20.dp.toPx() }   // 圆角 20dp
        // With only one tab shown, all four corner flags are passed. Otherwise the flag for the
        // top corner under the selected tab is left out.
        val shapePremium: Shape = if (!isReadingAvailable) {
            SelectiveCornerShape(topRadiusPx, true, true, true, true)
        } else if (studyMode == 0) { // 已选中 "学单词" -> 左上角取默认值
            SelectiveCornerShape(
                radiusPx = topRadiusPx,
                topRight = true,
                bottomRight = true,
                bottomLeft = true
            )
        } else {                     // 已选中 "读课文" -> 右上角取默认值
            SelectiveCornerShape(
                radiusPx = topRadiusPx,
                topLeft = true,
                bottomRight = true,
                bottomLeft = true
            )
        }

        // weight(1f) lets the panel take all the Column height left below the tab row.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .offset(y = (-2).dp) // 向上平移 2dp
                .clip(shapePremium)
                .background(Color(0xFFF1F9FF)),
            contentAlignment = Alignment.TopStart
        ) {
            // Any studyMode other than 0 takes the reading branch.
            if (studyMode == 0) {
                LearnWordsContent(model = model)
            } else {
                ReadTextContent(model = model)
            }
        }
    }
}

/**
 * 顶部模式切换按钮行
 */
@Composable
private fun ModeTabsRow(
    model: UnitStudyViewModel,
    studyMode: Int,
    isReadingAvailable: Boolean
) {
    // Each visible tab has weight 1f, so two tabs split the width equally and a lone tab spans it.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // 学单词 Tab-Button（左，固定始终为 0）
        ModeTabButton(
            text = "学单词",
            icon = Icons.Filled.TextFields,
            selected = studyMode == 0,
            isLeftmost = true,
            isRightmost = !isReadingAvailable,
            modifier = Modifier.weight(1f),
            onClick = { model.switchMode(0) }
        )

        // 读课文 Tab-Button（右，按需展示）
        if (isReadingAvailable) {
            // Index 1 here must match the studyMode value that ModeContent treats as reading mode.
            ModeTabButton(
                text = "读课文",
                icon = Icons.Filled.MenuBook,
                selected = studyMode == 1,
                isLeftmost = false,
                isRightmost = false,
                modifier = Modifier.weight(1f),
                onClick = { model.switchMode(1) }
            )
        }
    }
}
