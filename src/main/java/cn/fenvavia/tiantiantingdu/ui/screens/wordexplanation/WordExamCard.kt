/*
 * Draws a word's exam-statistics card in Compose. A horizontally scrolling tab strip picks one
 * entry of exam.tabList, and that tab's summary block, past-exam sentences and film clips are
 * drawn below it. The selected index is local remembered state. Playback state comes from the
 * shared WordPlaybackCoordinator.activeKey and is passed down, so each speaker icon pulses only
 * while its own key is active. Every sentence and film item builds a key from its tab index and
 * item index and hands it to playWithFlash on tap. Switching tabs calls cancelAll first.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator
import cn.fenvavia.tiantiantingdu.ui.screens.wordlearning.SpeakerIcon

import coil.compose.AsyncImage

/**
 * Label colours for the tab strip: the dark tone marks the selected tab and the grey tone marks
 * the others.
 */
private val WE_TAB_ACTIVE = Color(0xFF585756)
private val WE_TAB_INACTIVE = Color(0xFF9A9997)

/**
 * 词的考测情况卡。
 *
 * 内部 Tab——横向滚动的 tab 名，选中：字色 #585756 SemiBold + 2dp 底蓝线。切 tab 停播。
 * 每 tab：
 *  - InfoBlock 蓝描边卡（1dp，圆角 8）：近 N 年出现 N 次（字色 #1A1A1A，N 蓝）；
 *    重要程度星（实星蓝 / 空星 #CCCCCC，14dp）；考频进度条（#EEF1F4 底 + 蓝填充，120dp×10dp，比例 = ratio/100，限 0~1）。
 *  - 真题例句：标题"真题例句"16sp SemiBold #1A1A1A；每项：名称(14sp 蓝)、彩色句(15sp)、中文(14sp)、来源(12sp 仅非空)、右侧喇叭。
 *  - 影视例句：80×120dp 海报(8dp 圆角 #EEEEEE 底) + 句 + 中文 + 影名(12sp) + 24dp 列尾喇叭 + 1dp #E5E6EB 底线。
 */
@Composable
fun WordExamCard(exam: WEExam) {
    // This index is remembered without a key on exam, so it survives recomposition with a new exam
    // value. If the new list is shorter, the index can point past its end, and the getOrNull below
    // then yields no body.
    var selectedTab by remember { mutableStateOf(0) }
    // Collecting the coordinator's active key makes the card recompose whenever playback starts,
    // switches or stops. Child lists compare it with their own item keys.
    val activeKey by WordPlaybackCoordinator.activeKey.collectAsState()
    // A null tab list becomes empty. The strip then has no tabs, getOrNull returns null, and only
    // the padded card background is drawn.
    val tabList = exam.tabList.orEmpty()

    // Top padding is zero because the tab strip below supplies its own 10dp vertical padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(WE_CARD_BG)
            .padding(start = 17.dp, top = 0.dp, end = 17.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 横向滚动 tab 条
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab is a clickable column holding a label and an underline bar. Selection is
            // tracked by list position, not by tab name.
            tabList.forEachIndexed { index, tab ->
                val selected = selectedTab == index
                Column(
                    modifier = Modifier.clickable {
                        selectedTab = index
                        // Audio is stopped on every tab tap, including a tap on the already
                        // selected tab. Item keys embed the tab index, so a clip keyed
                        // "we.exam.sense.0.1" would keep playing with no visible pulsing icon once
                        // tab 1 is shown.
                        WordPlaybackCoordinator.cancelAll()
                    },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = tab.name.orEmpty(),
                        color = if (selected) WE_TAB_ACTIVE else WE_TAB_INACTIVE,
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    // The underline bar is always laid out and only turns transparent when
                    // unselected. This keeps every tab the same height, so the strip does not jump
                    // on selection.
                    Box(
                        modifier = Modifier
                            .width(22.dp)
                            .height(2.dp)
                            .background(if (selected) WE_PRIMARY else Color.Transparent),
                    )
                }
            }
        }

        // return@Column leaves only the outer Column's content lambda. When the index is out of
        // range, the card ends right after the tab strip.
        val current = tabList.getOrNull(selectedTab) ?: return@Column
        Column(
            modifier = Modifier.padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // InfoBlock itself decides whether it has anything worth drawing. It may emit nothing
            // even when studyBean is present.
            current.studyBean?.let { info -> InfoBlock(info) }
            // The sentence and film sections are skipped when their list is null or empty, so a
            // heading such as "真题例句" never appears with no items under it.
            current.studyBean?.examSenseList
                ?.takeIf { it.isNotEmpty() }
                ?.let { list -> ExamSentenceList(list, selectedTab, activeKey) }
            current.bookList?.takeIf { it.isNotEmpty() }
                ?.let { list -> FilmList(list, selectedTab, activeKey) }
        }
    }
}

/**
 * Shows up to three optional parts inside a blue-outlined box: a count sentence, a star rating and
 * one bar per frequency entry.
 */
@Composable
private fun InfoBlock(study: WEExamStudy) {
    // The count row appears when either number is present. A missing number just drops its blue
    // span; for example yearRanges 5 with no totalExamFreq reads "近 5 年出现次".
    val showCountRow = study.yearRanges != null || study.totalExamFreq != null
    val showScore = study.importantScore != null
    val freq = study.examFreqInfoList.orEmpty()
    // When all three parts are absent, it returns before the bordered Column, so no empty outline
    // is drawn.
    if (!showCountRow && !showScore && freq.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, WE_PRIMARY, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (showCountRow) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "近", color = Color(0xFF1A1A1A), fontSize = 14.sp)
                // The number is padded with spaces on both sides so it stands apart from the
                // surrounding Chinese words.
                study.yearRanges?.let {
                    Text(
                        text = " $it ",
                        color = WE_PRIMARY,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(text = "年出现", color = Color(0xFF1A1A1A), fontSize = 14.sp)
                study.totalExamFreq?.let {
                    Text(
                        text = " $it ",
                        color = WE_PRIMARY,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(text = "次", color = Color(0xFF1A1A1A), fontSize = 14.sp)
            }
        }
        if (showScore) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "重要程度", color = Color(0xFF1A1A1A), fontSize = 14.sp)
                // StarRow fills stars up to this score. Any value outside 0..5 simply saturates to
                // all empty or all filled stars.
                StarRow(study.importantScore ?: 0)
            }
        }
        if (freq.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                freq.forEach { info ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This is the fixed 120×10dp grey track. Because the inner bar's width is
                        // a fraction of the track, the bar can never exceed 120dp.
                        Box(
                            modifier = Modifier
                                .width(120.dp)
                                .height(10.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(Color(0xFFEEF1F4)),
                        ) {
                            // The ratio is read as a percentage. For example, ratio 45 gives 0.45
                            // and a 54dp fill; 150 clamps to 1 for a full bar; null or a negative
                            // value clamps to 0 and shows no fill.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(((info.ratio ?: 0) / 100f).coerceIn(0f, 1f))
                                    .height(10.dp)
                                    .clip(RoundedCornerShape(5.dp))
                                    .background(WE_PRIMARY),
                            )
                        }
                        Text(
                            text = info.name.orEmpty(),
                            color = Color(0xFF1A1A1A),
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun StarRow(rating: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // Exactly five icons are drawn, and index i is filled while i < rating. For example,
        // rating 3 fills indices 0–2 and outlines 3–4.
        repeat(5) { i ->
            Icon(
                imageVector = if (i < rating) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (i < rating) WE_PRIMARY else Color(0xFFCCCCCC),
            )
        }
    }
}

/**
 * Renders the past-exam sentence section: a heading, then for each item its label, sentence,
 * translation, optional source and a speaker button.
 */
@Composable
private fun ExamSentenceList(list: List<WEExamSenseItem>, tabIndex: Int, activeKey: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text(
            text = "真题例句",
            color = Color(0xFF1A1A1A),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Keys are unique across the whole card. The "sense" prefix separates sentences from
        // films, and the tab index separates tabs; for example, the second sentence on the first
        // tab is "we.exam.sense.0.1".
        list.forEachIndexed { index, item ->
            val key = "we.exam.sense.$tabIndex.$index"
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Text(text = item.name.orEmpty(), color = WE_PRIMARY, fontSize = 14.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The text column takes all remaining width, which pins the speaker box to the
                    // right edge however long the sentence is.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The styled sentence is built from both the segment list and the plain
                        // English string. Null values of either arrive as an empty list or an
                        // empty string.
                        Text(
                            text = coloredSentenceText(
                                item.textList.orEmpty(),
                                item.en.orEmpty(),
                            ),
                            fontSize = 15.sp,
                        )
                        Text(text = item.zh.orEmpty(), color = WE_TEXT_LIGHT, fontSize = 14.sp)
                        // The source line is omitted for both null and empty strings, so no blank
                        // 12sp row is added.
                        item.source?.takeIf { it.isNotEmpty() }?.let {
                            Text(text = it, color = WE_TEXT_LIGHT, fontSize = 12.sp)
                        }
                    }
                    Box(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .clickable {
                                // Tapping passes this item's key together with its voice URL. The
                                // coordinator then publishes the key through activeKey, which
                                // drives the pulse below.
                                WordPlaybackCoordinator.playWithFlash(key, item.voiceUrl)
                            },
                    ) {
                        // The icon pulses only while the shared active key equals this item's key.
                        SpeakerIcon(pulsing = activeKey == key, size = 13.dp)
                    }
                }
            }
        }
    }
}

/**
 * Renders the film-clip list. Each entry has a cropped poster, the sentence, the translation, the
 * film name, a tall speaker hit area and a divider.
 */
@Composable
private fun FilmList(list: List<WEExamBookItem>, tabIndex: Int, activeKey: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // Film keys use the "book" prefix. They therefore never collide with sentence keys that
        // share the same tab and item indices.
        list.forEachIndexed { index, item ->
            val key = "we.exam.book.$tabIndex.$index"
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    AsyncImage(
                        model = item.picUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(width = 80.dp, height = 120.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFEEEEEE)),
                        contentScale = ContentScale.Crop,
                    )
                    // The text column has the poster's fixed 120dp height, so the weighted Spacer
                    // below pushes the film name down to line up with the poster's bottom edge.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .height(120.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = coloredSentenceText(
                                item.textList.orEmpty(),
                                item.en.orEmpty(),
                            ),
                            fontSize = 15.sp,
                        )
                        Text(text = item.zh.orEmpty(), color = WE_TEXT_MEDIUM, fontSize = 14.sp)
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                            text = item.videoNameZh.orEmpty(),
                            color = WE_TEXT_LIGHT,
                            fontSize = 12.sp,
                        )
                    }
                    // This adds 4dp on top of the Row's 12dp spacing, widening the gap before the
                    // speaker column.
                    Spacer(modifier = Modifier.width(4.dp))
                    // The tap target spans the full poster height at 24dp wide, while the icon
                    // sits at its top centre.
                    Box(
                        modifier = Modifier
                            .height(120.dp)
                            .width(24.dp)
                            .clickable {
                                WordPlaybackCoordinator.playWithFlash(key, item.audioUrl)
                            },
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        SpeakerIcon(pulsing = activeKey == key, size = 13.dp)
                    }
                }
                // A 1dp divider follows every film entry, including the last one.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color(0xFFE5E6EB)),
                )
            }
        }
    }
}
