/*
 * Renders a book's study-record word list: a back bar titled from the shared book info, scrollable
 * category tabs, a word count beside a three-way cover control, the word list, and a bottom bar
 * with practice and start-study actions. Display state is collected from StudyRecordViewModel
 * flows, plus StudyBookStore.bookInfo for the title and a fallback book id. On entry a launched
 * effect resolves a book id and asks the model to load categories; the retry button repeats this
 * with a forced reload. Tapping a row selects it by detailGuid, and starting study needs that
 * selection; it stores the list's guids as a queue in StudyStore before pushing WordLearning.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.core.StudyStore
import cn.fenvavia.tiantiantingdu.data.StudyBookStore
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.unitstudy.coloredWordText
import cn.fenvavia.tiantiantingdu.ui.screens.unitstudy.parseLetterSplits
import kotlinx.coroutines.launch

// MARK: - StudyRecordScreen

@Composable
fun StudyRecordScreen(
    bookId: Int? = null,
    model: StudyRecordViewModel = viewModel(),
    appState: AppState = viewModel(),
) {
    // Each flow is collected as Compose state, so any change in the model recomposes the screen.
    // Book info comes from the shared StudyBookStore rather than the model, so the title and the
    // fallback id follow whichever book that store currently holds.
    val isLoading by model.isLoading.collectAsState()
    val selectedTab by model.selectedTabIndex.collectAsState()
    val errorMessage by model.errorMessage.collectAsState()
    val currentList by model.currentList.collectAsState()
    val info by StudyBookStore.bookInfo.collectAsState()
    val coverIndex by model.coverIndex.collectAsState()
    val selectedGuid by model.selectedGuid.collectAsState()
    // Popup visibility lives only in this composition, not in the model, so it is reset to hidden
    // whenever the screen is recreated.
    val trainPopupVisible = remember { mutableStateOf(false) }

    // Needed because the retry click handler is not a suspend context, while ensureBookInfoAndLoad
    // is a suspend function.
    val scope = rememberCoroutineScope()

    val navTitle = info?.title ?: "学习记录"
    // The explicit argument wins only when positive; otherwise the store's id is used, and 0 when
    // neither exists. For example, bookId = 0 with stored id 12 gives 12, and a null bookId with
    // no book info gives 0, which handleStartStudy still passes on as "0".
    val resolvedBookId = bookId?.takeIf { it > 0 } ?: info?.id ?: 0

    // Keyed on Unit, so this runs once each time the screen enters composition and does not rerun
    // if bookId changes. The first load does not force a reload.
    LaunchedEffect(Unit) {
        ensureBookInfoAndLoad(model, bookId = bookId, forceReload = false)
    }
    // Runs whenever the screen leaves composition, including when Router.pop() removes it.
    DisposableEffect(Unit) { StudyRecordDisposable(model) }

    Column(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        // 自定义导航栏
        Box(modifier = Modifier.fillMaxWidth().height(44.dp)) {
            // A remembered interaction source with a null indication makes the back icon clickable
            // without a ripple. The same pattern is used for the tabs, segments, rows and practice
            // button.
            val backInteraction = remember { MutableInteractionSource() }
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "返回",
                tint = Color(0xFF1A1A1A),
                modifier = Modifier.align(Alignment.CenterStart)
                    .padding(start = 8.dp).size(28.dp)
                    .clickable(interactionSource = backInteraction, indication = null) { Router.pop() },
            )
            // The 60.dp horizontal padding keeps a long title clear of the back icon; beyond that
            // width it is cut to one line with an ellipsis.
            Text(
                navTitle, color = Color(0xFF1A1A1A), fontSize = 16.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 60.dp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }

        // 分段 Tab（可横滑）
        Row(
            modifier = Modifier
                .height(36.dp).fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the first component of each tab entry is destructured, as its title. The loop
            // index is both what switchTab receives and what is compared with selectedTab to
            // decide the highlight.
            model.tabs.forEachIndexed { idx, (title) ->
                val selected = selectedTab == idx
                val interaction = remember { MutableInteractionSource() }
                Column(
                    modifier = Modifier.clickable(interactionSource = interaction, indication = null) {
                        model.switchTab(idx)
                    },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        title,
                        color = if (selected) Color(0xFF1592FF) else Color(0xFF333333),
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    // 底部下划线（激活色/透明）
                    Box(
                        modifier = Modifier
                            .width(22.dp).height(2.dp)
                            .background(if (selected) Color(0xFF1592FF) else Color.Transparent),
                    )
                }
            }
        }

        // 分段控制（词数 + 遮盖方式）
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 14.dp).padding(top = 16.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(modifier = Modifier.width(3.dp).height(13.dp)
                    .clip(RoundedCornerShape(2.dp)).background(Color(0xFF1592FF)))
                // Shows the size of the currently displayed list, so it reads 0 while loading, on
                // error, or when the tab is empty.
                Text("词数:${currentList.size}", fontSize = 14.sp, color = Color.Black, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.weight(1f))
            // The segment index is the same value WordRow reads below: 0 blurs nothing, 1 blurs
            // the word and phonetic, and 2 blurs the translation.
            SegmentedControl(selectedIndex = coverIndex) { model.setCoverIndex(it) }
        }

        // 列表（占据剩余空间）
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Branch order matters. The spinner and the error view appear only while the list is
            // empty, so a reload or error after data has arrived keeps the existing rows visible
            // instead of replacing them.
            when {
                isLoading && currentList.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = Color(0xFF1592FF))
                    Spacer(Modifier.height(12.dp))
                    Text("加载中...", color = Color(0xFF999999), fontSize = 13.sp)
                }
                errorMessage != null && currentList.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Filled.WarningAmber, contentDescription = null,
                        tint = Color(0xFFFFA726).copy(alpha = 0.7f),
                        modifier = Modifier.size(36.dp))
                    Spacer(Modifier.height(12.dp))
                    // The fallback is needed because errorMessage is a delegated property, which
                    // cannot be smart-cast to non-null even inside this branch.
                    Text(errorMessage ?: "", fontSize = 13.sp, color = Color(0xFF666666))
                    Spacer(Modifier.height(12.dp))
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(99.dp))
                            .background(Color(0xFF1592FF))
                            .clickable { scope.launch { ensureBookInfoAndLoad(model, bookId = bookId, forceReload = true) } }
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                    ) {
                        Text("重试", color = Color.White, fontSize = 13.sp)
                    }
                }
                currentList.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Filled.Search, contentDescription = null, tint = Color(0xFFCCCCCC),
                        modifier = Modifier.size(44.dp))
                    Spacer(Modifier.height(12.dp))
                    Text("暂无数据", color = Color(0xFF999999), fontSize = 14.sp)
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The item key prefers guid, then detailGuid, then the item's hashCode as
                    // text. Row selection, however, is tracked by detailGuid, not by the key.
                    items(currentList, key = { it.guid ?: it.detailGuid ?: it.hashCode().toString() }) { word ->
                        WordRow(
                            word = word,
                            isSelected = selectedGuid == (word.detailGuid ?: ""),
                            blurWord = coverIndex == 1,
                            blurTranslation = coverIndex == 2,
                            onClick = { model.selectWord(word.detailGuid ?: "") },
                        )
                    }
                    // The list's content padding is horizontal only, so this trailing spacer
                    // provides the bottom gap after the last row.
                    item { Spacer(Modifier.height(12.dp)) }
                }
            }
        }

        // 底部操作栏
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(Color.White)
                .navigationBarsPadding()
                .padding(top = 16.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 专项练习
            val practiceInteraction = remember { MutableInteractionSource() }
            Column(
                modifier = Modifier.clickable(interactionSource = practiceInteraction, indication = null) {
                    // Only opens the popup. The word ids it needs are computed from the current
                    // list when TrainPopup is composed below.
                    trainPopupVisible.value = true
                },
                verticalArrangement = Arrangement.spacedBy(2.5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(id = cn.fenvavia.tiantiantingdu.R.drawable.train_specialized),
                    contentDescription = "专项练习",
                    modifier = Modifier.size(25.dp, 23.dp),
                )
                Text("专项练习", fontSize = 12.sp, color = Color(0xFF666666))
            }
            // 开始学习按钮（宽 247 高 36）
            Box(
                modifier = Modifier.width(247.dp).height(36.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0xFF1592FF))
                    .clickable { handleStartStudy(resolvedBookId, selectedGuid, currentList) },
                contentAlignment = Alignment.Center,
            ) {
                Text("开始学习", color = Color.White, fontSize = 18.sp)
            }
        }
    }

    // Declared after the main Column so it is composed on top of the screen. It receives the
    // list's detailGuids in display order, with nulls dropped. Opening the word book pops the
    // current stack to root, then pops the Vocabulary tab's stack to root, and only then selects
    // that tab.
    TrainPopup(
        visible = trainPopupVisible.value,
        wordIds = currentList.mapNotNull { it.detailGuid },
        activeWordId = selectedGuid,
        onDismiss = { trainPopupVisible.value = false },
        onOpenWordBook = {
            Router.popToRoot()
            Router.popToRoot(AppState.Tab.Vocabulary)
            appState.selectTab(AppState.Tab.Vocabulary)
        },
    )
}

// MARK: - Segmented Control

@Composable
private fun SegmentedControl(selectedIndex: Int, onSegmentChange: (Int) -> Unit) {
    // Segment positions match the model's cover index values, so their order must stay in step
    // with the blur checks at the WordRow call.
    val segments = listOf("无遮盖", "遮英文", "遮中文")
    Row(
        modifier = Modifier.width(200.dp).height(28.dp)
            .clip(RoundedCornerShape(99.dp))
            .border(width = 1.dp, color = Color(0xFF1592FF), shape = RoundedCornerShape(99.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        segments.forEachIndexed { idx, title ->
            val selected = idx == selectedIndex
            val interaction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier.weight(1f).fillMaxSize()
                    .background(if (selected) Color(0xFF1592FF) else Color.Transparent)
                    .clickable(interactionSource = interaction, indication = null) {
                        onSegmentChange(idx)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    title,
                    color = if (selected) Color.White else Color(0xFF1592FF),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // 中间分隔（选中或右侧为选中时隐藏）
            if (idx < segments.size - 1) {
                // A divider is hidden when the segment on either side of it is filled, so no line
                // cuts into the filled pill. With selectedIndex 1, the divider after segment 0
                // hides because idx + 1 == 1, and the one after segment 1 hides because it is
                // selected, so both dividers disappear.
                val hide = selected || selectedIndex == idx + 1
                Box(
                    modifier = Modifier.width(1.dp).fillMaxHeight()
                        .background(if (hide) Color.Transparent else Color(0xFF1592FF)),
                )
            }
        }
    }
}

// MARK: - Word Row

@Composable
internal fun WordRow(
    word: StudyRecordWord,
    isSelected: Boolean,
    blurWord: Boolean,
    blurTranslation: Boolean,
    onClick: () -> Unit,
) {
    // The detail may be null; the row then shows an empty word, no phonetic line and an empty
    // translation instead of failing.
    val detail = word.book_unit_word_detail
    // The letter split data and colour JSON are turned into segments, which coloredWordText then
    // applies to the word name.
    val colorSegments = parseLetterSplits(detail?.letter_split_data_list, detail?.word_color_json)
    val interaction = remember { MutableInteractionSource() }

    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(
                width = 2.dp,
                color = if (isSelected) Color(0xFF1592FF) else Color(0xFFF1F9FF),
                shape = RoundedCornerShape(16.dp),
            )
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧：单词 + 音标
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = coloredWordText(detail?.name ?: "", colorSegments),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.blurIf(blurWord).graphicsLayer {
                    alpha = if (blurWord) 0.7f else 1f
                },
            )
            // The US phonetic line appears only when the value is non-empty, wrapped in slashes.
            // It follows blurWord, so covering the English also hides the pronunciation.
            detail?.symbol_us?.takeIf { it.isNotEmpty() }?.let { sym ->
                Text(
                    "/${sym}/",
                    fontSize = 12.sp,
                    color = Color(0xFF013782),
                    modifier = Modifier.blurIf(blurWord).graphicsLayer {
                        alpha = if (blurWord) 0.7f else 1f
                    },
                )
            }
        }

        // 右侧：翻译框
        Box(
            modifier = Modifier.weight(1f)
                .heightIn(min = 70.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (isSelected) Color(0xFFDFF0FF) else Color(0xFFF3F9FF))
                .padding(horizontal = 10.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = detail?.translation ?: "",
                color = Color(0xFF666666),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.blurIf(blurTranslation).graphicsLayer {
                    alpha = if (blurTranslation) 0.7f else 1f
                },
            )
        }
    }
}

/** 启用时加 6.dp 模糊 */
private fun Modifier.blurIf(enabled: Boolean): Modifier =
    if (enabled) this.blur(6.dp) else this

// MARK: - Actions

private suspend fun ensureBookInfoAndLoad(model: StudyRecordViewModel, bookId: Int?, forceReload: Boolean) {
    // The first positive argument id is used, then a positive id from loaded book info. Failing
    // both, the saved id's detail is fetched and awaited, then the refreshed store id is taken, or
    // the saved id if the store is still empty. For example, bookId null, no book info and saved
    // id 7 gives 7 after fetchDetail(7) returns. The saved-id fallback is not range-checked here;
    // the check below covers it.
    val id = bookId?.takeIf { it > 0 }
        ?: StudyBookStore.bookInfo.value?.id?.takeIf { it > 0 }
        ?: StudyBookStore.savedBookId()?.let { saved ->
            StudyBookStore.fetchDetail(saved)
            StudyBookStore.bookInfo.value?.id ?: saved
        }
        ?: 0
    // Any non-positive result stops here with a toast, and the model is not asked to load, so its
    // current state stays as it was.
    if (id <= 0) {
        ToastManager.warning("请先选择教材")
        return
    }
    // Receives the forceReload flag unchanged, false on first entry and true from retry.
    model.loadCategories(id, forceReload)
}

private fun handleStartStudy(resolvedBookId: Int, selectedGuid: String, currentList: List<StudyRecordWord>) {
    // An empty selection means no word was tapped yet, so nothing is queued and no navigation
    // happens.
    if (selectedGuid.isEmpty()) {
        ToastManager.warning("请选择一个词条后再开始学习")
        return
    }
    // The queue is the whole visible list in display order, with null detailGuids dropped. The
    // tapped word is passed separately as the starting word rather than moved to the front.
    val orderedGuids = currentList.mapNotNull { it.detailGuid }
    // The unresolved case gives the text "0", which is still sent to both StudyStore and the
    // destination.
    val bookIdText = resolvedBookId.toString()
    // The queue is stored before navigating, with the same mode and bookId that the
    // destination receives.
    StudyStore.setQueue(orderedGuids, mode = "study", bookId = bookIdText)
    Router.push(AppDestination.WordLearning(wordGuid = selectedGuid, mode = "study", bookId = bookIdText))
}
