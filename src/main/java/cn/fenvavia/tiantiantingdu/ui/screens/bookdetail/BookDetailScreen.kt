/*
 * Renders one book's detail page: a spinner while loading, then a list holding a blurred-cover
 * header and a chapter catalog, with a floating back button and a bottom action bar on top. The
 * screen composable loads the book and its chapters once per bookGuid into local state. It also
 * observes ChapterProgressStore's progress map, so chapter chips and the learn button label follow
 * progress changes. Chapter clicks, "play all" and the learn button all end in playChapter, which
 * stores the whole chapter list in PlayInfoStore before pushing the reading destination on Router.
 * goVideoFollow pushes the video destination for the first chapter.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.components.BlurTransformation
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.responsive.isTabletWidth
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 书籍详情页
 *
 * 布局：LazyColumn
 *   ├─ HeaderSection: 封面全背景 + 模糊 + Overlay + 下方信息
 *   └─ CatalogSection: 目录，章节角标显示播放/完成状态
 * 浮动层：
 *   ├─ BottomActions: 底部固定（加入收藏 / 视频跟读 / 立即/继续学习）
 *   └─ 左上角返回按钮
 */
@Composable
fun BookDetailScreen(bookGuid: String) {
    // Screen-local state filled by the LaunchedEffect below. bookDetail stays null until both
    // requests succeed, and every part of the UI that needs the book checks it for null.
    var bookDetail by remember { mutableStateOf<BookDetailModel?>(null) }
    var chapters by remember { mutableStateOf<List<BookChapter>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // Collecting the store's flow as state makes this composable recompose on every new progress
    // map. That is how chapter chips refresh after fetchBatch or after returning from playback.
    val progressMap by ChapterProgressStore.progressMap.collectAsState()
    // The scope is tied to this composition, so a favorite request launched from it is cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The map is the remember key, so hasAnyProgress is queried again only when a new map arrives,
    // not on every recomposition.
    val hasProgress = remember(progressMap) { ChapterProgressStore.hasAnyProgress(bookGuid) }

    // Keyed on bookGuid: the block runs once on entry and restarts, cancelling the running one, if
    // the screen is recomposed with another guid.
    LaunchedEffect(bookGuid) {
        // 预加载阅读设置
        ReadingSettingsStore.load()

        // 依次请求 book_info + chapter_list
        runCatching {
            // The two requests run one after the other. If either throws, none of the assignments
            // below happen, so a chapter-list failure also leaves the book detail unset.
            val detail = BookDetailRepository.getBookDetail(bookGuid)
            val loadedChapters = BookDetailRepository.getBookChapters(bookGuid)
            bookDetail = detail
            chapters = loadedChapters
            isLoading = false
        }.onFailure {
            // On failure bookDetail stays null: the list renders no items and the bottom bar stays
            // hidden. There is no separate error view; a toast reports the failure.
            isLoading = false
            // runCatching also catches coroutine cancellation, for example when the screen is left
            // mid-request. The check keeps that case from showing an error toast.
            if (it !is CancellationException) ToastManager.show("加载失败，请稍后重试")
        }

        // 拉取 animation 的聚合进度
        ChapterProgressStore.fetchBatch(bookGuid, "animation")
    }

    // Children of the Box are drawn in order, so the bottom bar and the back button declared after
    // the list float above it.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
        // The 96dp bottom content padding lets the last chapter row scroll clear of the bottom
        // action bar drawn over the list.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 96.dp)
        ) {
            // Copying the delegated state into a local val lets the null check smart-cast it. When
            // it is null and loading has finished, the list is empty.
            val d = bookDetail
            if (d != null) {
                item {
                    // The header's "lectures" count is taken from the loaded chapter list, not
                    // from the book model.
                    HeaderSection(book = d, chapterCount = chapters.size)
                }
                item {
                    // The lambda reads bookDetail and chapters when a click happens, so it uses
                    // whatever state is current at that moment.
                    CatalogSection(chapters, progressMap, bookGuid) { chapter, index ->
                        playChapter(bookDetail, chapters, chapter, index)
                    }
                }
            } else if (isLoading) {
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = Theme.primary)
                    }
                }
            }
        }

        // 底部 ActionBar（浮动在列表之上）
        bookDetail?.let { detail ->
            BottomActions(
                hasVideo = detail.hasVideo,
                hasProgress = hasProgress,
                onFavorite = { scope.launch { addBookToShelfWithToast(bookGuid) } },
                onVideoFollow = { goVideoFollow(bookDetail, chapters, bookGuid) },
                onLearn = { startLearning(bookDetail, chapters, bookGuid) },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }

        // 顶部返回按钮（浮动在 Header 之上）
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 12.dp, top = 8.dp)
        ) {
            // The back button is clipped to a circle before its background and click area, so both
            // the dark fill and the touch target are round.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.3f))
                    .clickable { Router.pop() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = "返回",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }
        }
    }
}

// ── Header ──────────────────────────────────────────────────────────────

@Composable
private fun HeaderSection(book: BookDetailModel, chapterCount: Int) {
    // On tablet widths the header is a fixed 300dp tall. Otherwise its height follows the width at
    // 1.125:1, so a 360dp-wide phone gets a 320dp-tall header.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isTabletWidth()) Modifier.heightIn(max = 300.dp).height(300.dp) else Modifier.aspectRatio(1.125f))
    ) {
        // 封面全背景（模糊）
        val coverUrl = book.cover_url_filepath ?: ""
        // A null cover URL was turned into "" above, so both null and empty fall back to a plain
        // primary-colored background.
        if (coverUrl.isNotEmpty()) {
            val context = LocalContext.current
            // The image is blurred twice: once as a bitmap through the BlurTransformation in the
            // Coil request, and again at draw time with Modifier.blur.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(coverUrl)
                    .transformations(BlurTransformation(radius = 25f, sampling = 3f))
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().blur(20.dp),
                contentScale = ContentScale.Crop
            )
        } else {
            // The fallback fills the same area so the dark overlay and white text below keep a
            // solid backdrop.
            Box(modifier = Modifier.fillMaxSize().background(Theme.primary))
        }

        // Overlay
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f))
        )

        // 内容（左下）
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 圆角封面 + 信息
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 圆角封面
                Box(
                    modifier = Modifier
                        .width(100.dp)
                        .height(140.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFE5E5EA))
                ) {
                    // With no cover, the 100x140dp box still shows its grey background as a
                    // placeholder.
                    if (coverUrl.isNotEmpty()) {
                        AsyncImage(
                            model = coverUrl,
                            contentDescription = book.title,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
                // 书籍信息
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null title renders as empty text. maxLines 2 with ellipsis keeps long
                    // titles from pushing the info column down.
                    Text(
                        text = book.title ?: "",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    // A null rank counts as 0, and only a positive rank shows the hot-list badge.
                    // For example, 3 renders "实时热门榜第3名".
                    val rank = book.HotInTime ?: 0
                    if (rank > 0) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Icon(
                                Icons.Filled.Whatshot, contentDescription = null,
                                modifier = Modifier.size(12.dp), tint = Color(0xFF5BB0F5)
                            )
                            Text(
                                text = "实时热门榜第${rank}名",
                                color = Color(0xFF5BB0F5),
                                fontSize = 12.sp
                            )
                        }
                    }
                    // The count line is hidden when the chapter list is empty, which includes the
                    // case where chapters failed to load.
                    if (chapterCount > 0) {
                        Text(
                            text = "共${chapterCount}讲",
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = 13.sp
                        )
                    }
                }
            }
            // The non-null assertion below relies on this check. The second read is needed because
            // smart cast does not carry over to the property access.
            if (!book.description.isNullOrEmpty()) {
                Text(
                    text = book.description!!,
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

// ── 目录 ────────────────────────────────────────────────────────────────

@Composable
private fun CatalogSection(
    chapters: List<BookChapter>,
    progressMap: Map<String, Map<String, ChapterProgress>>,
    bookGuid: String,
    onChapterClick: (BookChapter, Int) -> Unit
) {
    // Clipping before the background gives the white card rounded corners. The horizontal padding
    // comes first, so the card is inset 12dp from the screen edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
    ) {
        // 目录标题
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In the title row, the weighted spacer takes all free width, pushing "play all" and
            // the episode count to the right end.
            Text("目录", color = Theme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(12.dp))
            Spacer(Modifier.weight(1f))
            // 全部播放
            Row(
                modifier = Modifier.clickable {
                    // "Play all" is not a playlist action of its own. It opens chapter 0 through
                    // the same click callback a chapter row uses.
                    if (chapters.isEmpty()) ToastManager.show("暂无章节")
                    else onChapterClick(chapters[0], 0)
                },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The icon has no content description because the text beside it labels the
                // action.
                Icon(Icons.Filled.PlayArrow, contentDescription = null,
                    modifier = Modifier.size(14.dp), tint = Theme.primary)
                Text("全部播放", color = Theme.primary, fontSize = 13.sp)
            }
            // The episode count uses softWrap false so a large count stays on one line rather than
            // wrapping under the play-all link.
            Spacer(Modifier.width(12.dp))
            // 集数计数
            Text(
                "共${chapters.size}集", color = Theme.textSecondary, fontSize = 12.sp,
                softWrap = false, maxLines = 1
            )
        }

        // 章节列表
        chapters.forEachIndexed { index, chapter ->
            val state = ChapterProgressStore.state(bookGuid, chapter.guid ?: "", progressMap)
            // Each row's chip state comes from the collected progressMap passed in. A null chapter
            // guid is looked up as "".
            ChapterRow(
                chapter = chapter,
                index = index,
                state = state,
                onClick = { onChapterClick(chapter, index) }
            )
            // Dividers go only between rows. With 3 chapters, indices 0 and 1 get one and the last
            // row gets none.
            if (index < chapters.size - 1) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp).height(0.5.dp)
                        .background(Theme.separator)
                )
            }
        }
    }
}

/**
 * Draws one catalog row: the name, or "第N讲" with N = index + 1 when the name is null, then the
 * progress chip, then duration and play count. The whole row is the click target, including the
 * right-hand play icon.
 */
@Composable
private fun ChapterRow(
    chapter: BookChapter,
    index: Int,
    state: ChapterProgressState,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the ripple and touch area cover the padded row and not
    // just its content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 章节信息
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // 章节名
            Text(
                text = chapter.name ?: "第${index + 1}讲",
                color = Theme.textPrimary,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // 进度角标
            ProgressChip(state = state)
            // 时长 + 播放量
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // voice_time is treated as seconds and hidden when null or 0. formatMMSS does not
                // roll minutes into hours, so 125 shows "02:05" and 3725 shows "62:05".
                val duration = chapter.voice_time ?: 0
                if (duration > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        Icon(Icons.Outlined.Schedule, contentDescription = null,
                            modifier = Modifier.size(11.dp), tint = Theme.textSecondary)
                        Text(formatMMSS(duration), color = Theme.textSecondary, fontSize = 11.sp)
                    }
                }
                // The play-count entry is always shown. A fixed text replaces a null playCount.
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    Icon(Icons.Outlined.PlayCircleOutline, contentDescription = null,
                        modifier = Modifier.size(11.dp), tint = Theme.textSecondary)
                    Text(chapter.playCount ?: "15.1万", color = Theme.textSecondary, fontSize = 11.sp)
                }
            }
        }
        // 右侧播放按钮
        Icon(
            Icons.Filled.PlayCircleFilled, contentDescription = "播放",
            modifier = Modifier.size(32.dp), tint = Theme.primary
        )
    }
}

/** 进度标签：进行中 或 已完成 */
@Composable
private fun ProgressChip(state: ChapterProgressState) {
    // Untouched draws nothing, so rows with no progress have no chip and the column spacing closes
    // up.
    when (state) {
        is ChapterProgressState.Untouched -> {} // 不显示
        is ChapterProgressState.InProgress -> {
            // An in-progress chip is light blue with primary-colored text, showing the state's own
            // displayText.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFFDCEEFF)) // 浅蓝底
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text(state.displayText, color = Theme.primary, fontSize = 10.sp)
            }
        }
        is ChapterProgressState.Finished -> {
            // A finished chip is green with white text, so it stands out from in-progress chips at
            // a glance.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFF2DD06B)) // 绿底
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text(state.displayText, color = Color.White, fontSize = 10.sp)
            }
        }
    }
}

// ── 底部 ActionBar ──────────────────────────────────────────────────────

@Composable
private fun BottomActions(
    hasVideo: Boolean,
    hasProgress: Boolean,
    onFavorite: () -> Unit,
    onVideoFollow: () -> Unit,
    onLearn: () -> Unit,
    modifier: Modifier = Modifier
) {
    // navigationBarsPadding is applied before background, so the white fill starts above the
    // system navigation bar inset instead of under it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 加入收藏
        Box(
            modifier = Modifier.weight(1f)
                .clip(RoundedCornerShape(25.dp))
                .background(Theme.primary)
                .clickable(onClick = onFavorite)
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            // The favorite button only forwards the tap. The caller launches the shelf request in
            // the screen's coroutine scope.
            Text("加入收藏", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
        // 视频跟读（有视频时）
        if (hasVideo) {
            Row(
                modifier = Modifier.weight(1f)
                    .clip(RoundedCornerShape(25.dp))
                    .background(Color(0xFF5BB0F5))
                    .clickable(onClick = onVideoFollow)
                    .padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The emoji is a separate Text at a smaller size, spaced 4dp from the label and
                // centered with it.
                Text("🎬", fontSize = 13.sp)
                Text("视频跟读", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
        // 立即/继续学习
        Box(
            modifier = Modifier.weight(1f)
                .clip(RoundedCornerShape(25.dp))
                .border(1.5.dp, Theme.primary, RoundedCornerShape(25.dp))
                .clickable(onClick = onLearn)
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            // The label switches to "继续学习" once hasAnyProgress reports progress for this book.
            Text(
                if (hasProgress) "继续学习" else "立即学习",
                color = Theme.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium
            )
        }
    }
}

// ── 工具 ────────────────────────────────────────────────────────────────

private fun formatMMSS(seconds: Int): String = "%02d:%02d".format(seconds / 60, seconds % 60)

// ── 播放跳转 ────────────────────────────────────────────────────────────

private fun playChapter(
    bookDetail: BookDetailModel?,
    chapters: List<BookChapter>,
    chapter: BookChapter,
    index: Int
) {
    // The book guid is taken from the loaded detail, not from the screen argument, and becomes ""
    // if the detail is null.
    val guid = bookDetail?.guid ?: ""
    // 存入完整章节列表 + 书籍元信息
    val playChapters = chapters.map { PlayChapterItem(guid = it.guid ?: "", name = it.name ?: "") }
    // The whole chapter list is stored, not just the clicked chapter, along with the book title
    // and cover; null values are stored as "". This happens before the push, so the reading screen
    // can find the list when it opens.
    PlayInfoStore.setChapterList(playChapters, guid, bookDetail?.title ?: "", bookDetail?.cover_url_filepath ?: "")
    // 有进行中的进度时从上次位置开始播放，否则从 0 开始
    val startSec = if (chapter.guid != null) {
        // Only an in-progress state resumes from its saved seconds. Finished and untouched
        // chapters, and chapters with a null guid, start at 0.
        val state = ChapterProgressStore.state(guid, chapter.guid!!)
        if (state is ChapterProgressState.InProgress) state.seconds else 0
    } else 0
    // A null chapter guid is passed on as an empty article guid.
    Router.push(AppDestination.ArticleReading(
        bookGuid = guid, articleGuid = chapter.guid ?: "", resumeSec = startSec
    ))
}

/**
 * Chooses which chapter "learn" opens: the resume chapter the store reports for this book if it is
 * still in the list, otherwise the first chapter. An empty list only shows a toast.
 */
private fun startLearning(
    bookDetail: BookDetailModel?,
    chapters: List<BookChapter>,
    bookGuid: String
) {
    if (chapters.isEmpty()) {
        ToastManager.show("暂无章节")
        return
    }
    val resume = ChapterProgressStore.resumeChapterGuid(bookGuid)
    // indexOfFirst returns -1 when no chapter matches. When resume is null, it would match any
    // chapter whose guid is null.
    val resumeIndex = chapters.indexOfFirst { it.guid == resume }
    // The null check keeps a null resume guid from matching a chapter with a null guid, so that
    // case falls back to chapter 0.
    if (resume != null && resumeIndex >= 0) {
        playChapter(bookDetail, chapters, chapters[resumeIndex], resumeIndex)
    } else {
        playChapter(bookDetail, chapters, chapters[0], 0)
    }
}

/**
 * Video follow-along always opens the first chapter, whatever the stored progress. An empty list
 * only shows a toast.
 */
private fun goVideoFollow(
    bookDetail: BookDetailModel?,
    chapters: List<BookChapter>,
    bookGuid: String
) {
    val chapter = chapters.firstOrNull()
    if (chapter == null) {
        ToastManager.show("暂无章节")
        return
    }
    // The direct video_url is preferred, then video_url_filepath. If both are null, an empty URL
    // is passed on.
    val videoUrl = chapter.video_url ?: chapter.video_url_filepath ?: ""
    // Unlike playChapter, this uses the screen's bookGuid, and it stores nothing in PlayInfoStore
    // before pushing.
    Router.push(
        AppDestination.VideoFollow(
            bookGuid = bookGuid,
            chapterGuid = chapter.guid ?: "",
            bookName = bookDetail?.title ?: "",
            videoUrl = videoUrl
        )
    )
}
