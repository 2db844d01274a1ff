/*
 * Builds the word tab: a search bar with a textbook switcher, a main card with the chosen book and
 * a progress ring, and two pronunciation image cards. WordTab reads bookInfo and studyWords from
 * StudyBookStore flows, asks the store to refresh the book's detail whenever the book id changes,
 * and passes plain values down to MainCard, BookCard3D and ProgressRing. Every tap leads to
 * Router.push. The study button first checks StudyBookStore.hasBook and, when it is false, warns
 * and then navigates after a one-second delay on the screen's coroutine scope.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.R
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.StudyBookStore
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun WordTab() {
    // collectAsState recomposes this screen on each emission, so the card and the ring follow the
    // store without any manual refresh.
    val bookInfo by StudyBookStore.bookInfo.collectAsState()
    val studyWords by StudyBookStore.studyWords.collectAsState()
    val coroutineScope = rememberCoroutineScope()

    // A null bookInfo or id means no book is chosen. total falls back to 0, which ProgressRing
    // draws as an empty ring.
    val bookId = bookInfo?.id
    val hasBook = bookId != null
    val total = bookInfo?.total_words ?: 0

    // The effect is keyed on bookId, so it restarts only when the id changes, and the running
    // fetch is cancelled then. When the id becomes null, nothing is fetched.
    LaunchedEffect(bookId) {
        if (bookId != null) {
            StudyBookStore.fetchDetail(bookId)
        }
    }

    // Padding applied after verticalScroll sits inside the scrolled content, so the 40dp bottom
    // gap scrolls into view at the end and does not stay fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 40.dp),
    ) {
        SearchArea()
        MainCard(
            hasBook = hasBook,
            bookTitle = bookInfo?.title,
            learned = studyWords,
            total = total,
            onStudyClick = { goUnitStudy(coroutineScope) },
        )
        PronunciationCards()
    }
}

// 未选书时先提示，1 秒后跳到选教材页
private fun goUnitStudy(scope: CoroutineScope) {
    // This reads the store's own hasBook at click time, not the hasBook value computed from
    // bookInfo during composition.
    if (!StudyBookStore.hasBook) {
        ToastManager.warning("请先选择一本心仪的书呢")
        // The one-second delay lets the warning toast show before the textbook picker opens. The
        // early return keeps the UnitStudy push from also running.
        scope.launch { delay(1000); Router.push(AppDestination.TextbookSelect(false)) }
        return
    }
    Router.push(AppDestination.UnitStudy)
}

@Composable
private fun SearchArea() {
    Row(
        modifier = Modifier.padding(top = 24.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the search pill all the width left after the switcher button. Clip
        // comes before background and clickable so the fill and the ripple get rounded corners,
        // and padding comes last so the whole pill stays tappable.
        Row(
            Modifier
                .weight(1f)
                .height(39.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(Color(0xFFEBF7FF))
                .border(1.dp, Color.White, RoundedCornerShape(11.dp))
                .clickable { Router.push(AppDestination.SearchWord) }
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text next to it already names the
            // action.
            Icon(Icons.Filled.Search, null, Modifier.size(16.dp), tint = Color(0xFF999999))
            Text("搜索单词", fontSize = 16.sp, color = Color(0xFF999999))
        }

        // The switcher has no weight, so it keeps its natural width and stays fully visible at the
        // row's end.
        Row(
            Modifier
                .height(31.dp)
                .clip(RoundedCornerShape(29.dp))
                .background(Color(0xFFEBF7FF))
                .clickable { Router.push(AppDestination.TextbookSelect()) }
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.SwapHoriz, null, Modifier.size(16.dp), tint = Color(0xFF191919))
            Text("切换教材", fontSize = 16.sp, color = Color(0xFF191919), fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
private fun MainCard(
    hasBook: Boolean,
    bookTitle: String?,
    learned: Int,
    total: Int,
    onStudyClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(listOf(Color(0xFFA8D5FF), Color(0xFFC5E3FF))))
            .border(1.dp, Color.White, RoundedCornerShape(24.dp))
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The placeholder uses the same 254dp height as BookCard3D, so the card keeps its size
        // when a book is chosen or cleared. The whole area is tappable and opens the textbook
        // picker.
        if (!hasBook) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(254.dp)
                    .clickable { Router.push(AppDestination.TextbookSelect()) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text("未选择课本", fontSize = 18.sp, color = Color.White.copy(alpha = 0.9f), fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Text("更换词书 ›", fontSize = 12.sp, color = Color.White.copy(alpha = 0.8f))
            }
        } else {
            // A null title becomes an empty string, which displayBookTitle then turns into
            // placeholder text.
            BookCard3D(title = bookTitle ?: "", learned = learned, total = total)
        }

        // 始终显示"学单词"按钮
        Box(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(Color(0xFF358EDA))
                .clickable { onStudyClick() },
            contentAlignment = Alignment.Center,
        ) {
            Text("学单词", fontSize = 20.sp, color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun BookCard3D(title: String, learned: Int, total: Int) {
    // Box draws its children in order, so the two offset shadow slabs go under the main face and
    // peek out at the bottom-right. offset moves the drawing without changing layout, so all three
    // stay centred in the 254dp box.
    Box(
        modifier = Modifier.fillMaxWidth().height(254.dp),
        contentAlignment = Alignment.Center,
    ) {
        // 两片阴影
        Box(
            modifier = Modifier
                .size(width = 165.dp, height = 230.dp)
                .offset(x = 9.dp, y = 9.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFD1E1F2)),
        )
        Box(
            modifier = Modifier
                .size(width = 165.dp, height = 230.dp)
                .offset(x = 5.dp, y = 5.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFE6EFF7)),
        )
        // 主面
        Box(
            modifier = Modifier
                .size(width = 165.dp, height = 230.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF5BA3E8), Color(0xFF4A8FD4)))),
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(top = 16.dp, bottom = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // 标题：最多两行，超出省略
                val titleText = displayBookTitle(title)
                // The font size is picked from the display text, so the placeholder title is sized
                // like a real one.
                val titleFontSp: TextUnit = cardTitleFontSize(titleText)
                Text(
                    text = titleText,
                    color = Color.White,
                    fontSize = titleFontSp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = (titleFontSp.value * 1.2f).sp,
                    modifier = Modifier.width(140.dp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // 进度圆环
                Spacer(Modifier.weight(1f))
                ProgressRing(learned = learned, total = total)
                // The two equal-weight spacers split the leftover height evenly, which centres the
                // ring between the title and the study-record link.
                Spacer(Modifier.weight(1f))
                // 学习记录
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    modifier = Modifier.clickable { Router.push(AppDestination.StudyRecord) },
                ) {
                    Text("学习记录", fontSize = 9.5.sp, color = Color.White.copy(alpha = 0.95f), fontWeight = FontWeight.Medium)
                    Text("›", fontSize = 14.sp, color = Color.White.copy(alpha = 0.95f))
                }
            }
        }
    }
}

@Composable
private fun ProgressRing(learned: Int, total: Int) {
    // The ratio is capped at 1 so the arc never wraps past a full turn, e.g. 30 learned of 120
    // gives 0.25, a 90° sweep. When total is 0, it returns 0 and never divides.
    val pct = if (total > 0) (learned.toFloat() / total).coerceAtMost(1f) else 0f
    Box(modifier = Modifier.size(100.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(100.dp)) {
            // A stroke is centred on its path. Insetting by half the stroke and shrinking by the
            // full stroke keeps it inside the canvas: a 6dp stroke on 100dp gives a 94dp oval at
            // 3dp.
            val strokeW = 6.dp.toPx()
            val inset = strokeW / 2f
            // This is a faint full-circle track behind the progress arc.
            drawArc(
                color = Color.White.copy(alpha = 0.3f),
                startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.width - strokeW, size.height - strokeW),
                style = Stroke(width = strokeW),
            )
            // drawArc measures angles clockwise from three o'clock, so -90° starts progress at
            // twelve o'clock. The round cap softens both ends.
            drawArc(
                color = Color.White,
                startAngle = -90f, sweepAngle = 360f * pct, useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.width - strokeW, size.height - strokeW),
                style = Stroke(width = strokeW, cap = StrokeCap.Round),
            )
        }
        // The legend is centred over the canvas, inside the ring.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            LegendItem(Color.White, "已学$learned")
            // The unlearned count is floored at zero, so a learned count above total shows 0 and
            // not a negative number.
            LegendItem(Color.White.copy(alpha = 0.6f), "未学${maxOf(total - learned, 0)}")
            LegendItem(Color.White.copy(alpha = 0.8f), "总学$total")
        }
    }
}

@Composable
private fun LegendItem(color: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // RoundedCornerShape(50) is a percentage, so the 5dp square becomes a circle.
        Box(modifier = Modifier.size(5.dp).clip(RoundedCornerShape(50)).background(color))
        Text(text, fontSize = 9.5.sp, color = Color.White, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun PronunciationCards() {
    Column(
        modifier = Modifier.padding(top = 11.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        // 英式发音
        val ukPainter: Painter = painterResource(id = R.drawable.pronunciation_uk)
        Image(
            painter = ukPainter,
            contentDescription = "英式发音",
            modifier = Modifier
                .fillMaxWidth()
                .height(109.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable { Router.push(AppDestination.PronunciationUK) },
            contentScale = ContentScale.FillWidth,
        )
        // 美式发音
        val usPainter: Painter = painterResource(id = R.drawable.pronunciation_us)
        Image(
            painter = usPainter,
            contentDescription = "美式发音",
            modifier = Modifier
                .fillMaxWidth()
                .height(109.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable { Router.push(AppDestination.PronunciationUS) },
            contentScale = ContentScale.FillWidth,
        )
    }
}

/** 展示用书名：空白时显示占位文字，否则去掉首尾空白。 */
private fun displayBookTitle(raw: String): String {
    // A title made only of spaces trims to empty and gets the placeholder.
    val t = raw.trim()
    if (t.isBlank()) return "未选择教材"
    return t
}

/**
 * 卡片书名字号：按字数逐级缩小。
 */
private fun cardTitleFontSize(title: String): TextUnit {
    // Length counts UTF-16 chars, so each Chinese character counts as one. Examples: the
    // five-character placeholder gives 22sp, 14 chars give 19sp, and 30 chars give 13sp.
    return when (title.trim().length) {
        in 0..12 -> 22.sp
        in 13..15 -> 19.sp
        in 16..18 -> 17.sp
        in 19..24 -> 15.sp
        else -> 13.sp
    }
}
