/*
 * Renders the search page from SearchViewModel's flows: a field with a cancel button above one
 * list. The list shows either history and hot words, a status line, or the result sections. Typing
 * goes to onKeywordChange and the IME search key to performSearch, while history and hot words
 * load once on entry. Each result section shows three rows until it is expanded, and tapping a row
 * opens course or book detail.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import coil.compose.AsyncImage

/** 收起时每个分区显示的条数 */
private const val COLLAPSED_COUNT = 3

/**
 * 内容搜索：输入框为空时显示搜索历史与热门搜索；输入后（停顿 300ms）或回车搜索，结果按动画 / 听读 / 课程分区，
 * 点结果打开书籍详情或课程详情。[onClose] 由导航传入（取消按钮）。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SearchScreen(onClose: () -> Unit) {
    val model: SearchViewModel = viewModel()
    val keyword by model.keyword.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val searched by model.searched.collectAsState()
    val hasError by model.hasError.collectAsState()
    val history by model.historyList.collectAsState()
    val hot by model.hotList.collectAsState()
    val results by model.results.collectAsState()
    // Read inside the list's builder, so toggling a section rebuilds the list.
    val animationExpanded by model.animationExpanded.collectAsState()
    val listenReadExpanded by model.listenReadExpanded.collectAsState()
    val courseExpanded by model.courseExpanded.collectAsState()

    // Keyed on Unit, so history and hot words are fetched once per entry, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.loadHistory()
        model.loadHotSearch()
    }

    Column(Modifier.fillMaxSize().background(Theme.background).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(Theme.spacingS), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = keyword, onValueChange = model::onKeywordChange, singleLine = true,
                placeholder = { Text("搜索绘本、听读、课程") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { model.performSearch() }),
                modifier = Modifier.weight(1f),
            )
            Text("取消", color = Theme.textSecondary, fontSize = 15.sp,
                modifier = Modifier.clickable { onClose() }.padding(Theme.spacingM))
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = Theme.spacingL)) {
            // Until a search has run, the list shows history and hot words. After that the checks
            // go loading, then error, then no result, so a running search hides a previous error.
            if (!searched) {
                // Each block's header and chips share one list item, and the block is left out
                // when its list is empty.
                if (history.isNotEmpty()) item {
                    Row(Modifier.fillMaxWidth().padding(vertical = Theme.spacingS)) {
                        Text("搜索历史", color = Theme.textPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Text("清空", color = Theme.textTertiary, fontSize = 13.sp, modifier = Modifier.clickable { model.clearHistory() })
                    }
                    // Tapping a history or hot chip both fills the field and starts a search.
                    Chips(history) { model.setKeywordAndSearch(it) }
                }
                if (hot.isNotEmpty()) item {
                    Text("热门搜索", color = Theme.textPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = Theme.spacingS))
                    Chips(hot) { model.setKeywordAndSearch(it) }
                }
            } else if (isLoading) {
                item { Text("搜索中…", color = Theme.textTertiary, modifier = Modifier.padding(vertical = Theme.spacingL)) }
            } else if (hasError) {
                item { Text("搜索失败，请稍后重试", color = Theme.textTertiary, modifier = Modifier.padding(vertical = Theme.spacingL)) }
            } else if (!model.hasResult) {
                item { Text("没有找到相关内容", color = Theme.textTertiary, modifier = Modifier.padding(vertical = Theme.spacingL)) }
            } else {
                // Sections keep this fixed order. The title string is also the key passed to
                // toggleExpanded, selects the expanded flag below and marks the course section, so
                // changing a label means changing every match.
                listOf("动画" to results.animation, "听读" to results.listenRead, "课程" to results.course).forEach { (title, list) ->
                    if (list.isEmpty()) return@forEach
                    val expanded = when (title) { "动画" -> animationExpanded; "听读" -> listenReadExpanded; else -> courseExpanded }
                    item {
                        Row(Modifier.fillMaxWidth().padding(vertical = Theme.spacingS)) {
                            Text(title, color = Theme.textPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            // The toggle appears only when the section has more than
                            // COLLAPSED_COUNT rows; with exactly three there is nothing left to
                            // reveal.
                            if (list.size > COLLAPSED_COUNT) {
                                Text(if (expanded) "收起" else "查看更多", color = Theme.primary, fontSize = 13.sp,
                                    modifier = Modifier.clickable { model.toggleExpanded(title) })
                            }
                        }
                    }
                    // Collapsed, a section of five results shows the first three; expanded, it
                    // shows all five.
                    items(if (expanded) list else list.take(COLLAPSED_COUNT)) { ResultRow(it, isCourse = title == "课程") }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Chips(words: List<String>, onTap: (String) -> Unit) {
    // Chips wrap onto new lines, with the same spacing across and down.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Theme.spacingS), verticalArrangement = Arrangement.spacedBy(Theme.spacingS)) {
        words.forEach { w ->
            Text(w, color = Theme.textSecondary, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(Theme.radiusPill)).background(Theme.fieldBackground)
                    .clickable { onTap(w) }.padding(horizontal = Theme.spacingM, vertical = 6.dp))
        }
    }
}

@Composable
private fun ResultRow(item: SearchResultItem, isCourse: Boolean) {
    Row(
        Modifier.fillMaxWidth().clickable {
            // A result without an id does nothing when tapped.
            val id = item.id.orEmpty()
            if (id.isEmpty()) return@clickable
            // Course detail gets the title, cover and episode count along with the id; book detail
            // gets only the id.
            Router.push(
                if (isCourse) AppDestination.CourseDetail(id, item.title, item.cover, item.episodeCount)
                else AppDestination.BookDetail(id),
            )
        }.padding(vertical = Theme.spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(model = item.cover, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(Theme.radiusSmall)))
        Spacer(Modifier.width(Theme.spacingM))
        Column(Modifier.weight(1f)) {
            Text(item.title.orEmpty(), color = Theme.textPrimary, fontSize = 14.sp, maxLines = 1)
            // The subtitle joins whichever of category, difficulty and instructor are non-null
            // with " · "; with all three null it is empty.
            Text(listOfNotNull(item.category, item.difficulty, item.instructor).joinToString(" · "), color = Theme.textTertiary, fontSize = 12.sp, maxLines = 1)
        }
    }
}
