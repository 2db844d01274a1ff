/*
 * Shows one category of books as a responsive grid. BookGridTab fills its state from BookGridCache
 * first. A LaunchedEffect then chooses one of three paths: return the fresh cached list, refresh
 * quietly behind the cached list, or load with a spinner. Each run records a generation number and
 * the cache revision it started under, so results from a replaced run are dropped. The body shows
 * one of four views: spinner, failure with retry, empty message, or a grid of BookCard. A tapped
 * card goes through navigateToDetail to Router, and cards without a cover use FallbackCover.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.BookRepository
import cn.fenvavia.tiantiantingdu.data.model.BookItemModel
import cn.fenvavia.tiantiantingdu.data.net.NetworkError
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.read.ReadViewModel.TabType
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

import coil.compose.AsyncImage

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.math.abs
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * categoryRevision and contentRevision are used only as keys of the load effect. Changing either
 * one reloads the list, even when categoryGuid stays the same.
 */
@Composable
fun BookGridTab(
    tabType: TabType,
    categoryGuid: String,
    emptyText: String,
    categoryRevision: Long,
    contentRevision: Long = 0L,
) {
    // Starting from the cached list lets a revisited category show its grid at once instead of
    // flashing the spinner. This state has no remember key, so it persists when the category
    // changes; the effect replaces it on each run.
    val books = remember { mutableStateOf<List<BookItemModel>>(BookGridCache.get(categoryGuid).orEmpty()) }
    val isLoading = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf(false) }
    // The retry button increments this value. Because it is a key of the effect, each increment
    // starts a new load.
    val retryToken = remember { mutableStateOf(0L) }
    // Counts effect runs. Each run captures its own number, so a slower, older run can tell that
    // it has been replaced.
    val loadGeneration = remember { mutableStateOf(0L) }
    val loadCategoryGuid = remember { mutableStateOf("") }
    // A change in the cache revision restarts the effect. Each run also captures the value it saw,
    // to detect a revision change while its request is still pending.
    val cacheRevision = BookGridCache.revision.collectAsState()
    val isCourse = tabType == TabType.Course
    // Tab types not listed here map to an empty string. Gift maps to a value but never shows the
    // chip.
    val validityType = when (tabType) {
        TabType.ListenRead -> "listenRead"
        TabType.Animation -> "animation"
        TabType.Word -> "word"
        TabType.Course -> "course"
        TabType.Gift -> "gift"
        else -> ""
    }

    // Compose cancels the previous run whenever any of these keys changes, then starts this block
    // again.
    LaunchedEffect(categoryGuid, cacheRevision.value, categoryRevision, contentRevision, retryToken.value) {
        loadGeneration.value += 1
        val generation = loadGeneration.value
        val revision = cacheRevision.value
        loadCategoryGuid.value = categoryGuid

        // True only while no newer run has started, the category is unchanged and the cache
        // revision still matches the start value. For example, run 3 starts at revision 5 and the
        // revision becomes 6 before the response arrives; run 3 then writes nothing, and run 4
        // takes over.
        fun isCurrentRequest(): Boolean =
            loadGeneration.value == generation &&
                loadCategoryGuid.value == categoryGuid &&
                BookGridCache.revision.value == revision

        // With no category selected, the list is cleared and no request is sent.
        if (categoryGuid.isEmpty()) {
            books.value = emptyList()
            if (isCurrentRequest()) {
                isLoading.value = false
                loadFailed.value = false
            }
            return@LaunchedEffect
        }

        // A cached list is shown right away. The network is skipped only when the entry is fresh
        // and not marked failed; otherwise the cached list stays visible during the refresh.
        val cached = BookGridCache.get(categoryGuid)
        if (cached != null) {
            books.value = cached
            if (BookGridCache.isFresh(categoryGuid) && !BookGridCache.hasFailed(categoryGuid)) {
                isLoading.value = false
                loadFailed.value = false
                return@LaunchedEffect
            }
            // 有缓存时静默刷新，不显示全屏 loading
            isLoading.value = false
        } else {
            // With nothing cached, the list is emptied and the full-area spinner turns on.
            books.value = emptyList()
            isLoading.value = true
        }
        // Clears any earlier failure so the error view does not stay up during the new attempt.
        loadFailed.value = false
        try {
            val result = BookRepository.getPages(categoryGuid, isCourse)
            // Stops a cancelled run here, before it can write its result into state that a newer
            // run owns.
            currentCoroutineContext().ensureActive()
            // The list is replaced only when this run is current and the cache accepts the result
            // for the captured revision. If either check fails, the response is discarded.
            if (isCurrentRequest() && BookGridCache.storeIfCurrent(categoryGuid, result, revision)) {
                books.value = result
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a replaced run ends quietly instead of being recorded as
            // a failure.
            throw e
        } catch (e: Exception) {
            // Every non-cancellation error marks the entry as failed. A later run that finds this
            // entry in the cache will then fetch again instead of trusting it.
            BookGridCache.markFailed(categoryGuid)
            // The error view appears only for network or IO errors, and only when nothing is
            // cached. Other errors fall through to the empty message.
            if (
                isCurrentRequest() &&
                (e is NetworkError || e is IOException) &&
                BookGridCache.get(categoryGuid) == null
            ) {
                loadFailed.value = true
            }
        } finally {
            // Only the current run may turn the spinner off. Otherwise an older run finishing late
            // could hide the spinner that a newer run turned on.
            if (isCurrentRequest()) isLoading.value = false
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The second argument tells the chip whether a category is selected.
        if (tabType != TabType.Gift) {
            ValidityChip(validityType, categoryGuid.isNotEmpty())
        }

        when {
            // The order of checks matters: loading wins over failure, and failure wins over the
            // plain empty message.
            isLoading.value -> {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    CircularProgressIndicator()
                }
            }
            loadFailed.value && books.value.isEmpty() -> {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        Icons.Default.Refresh,
                        contentDescription = null,
                        tint = Color.Gray.copy(alpha = 0.4f),
                        modifier = Modifier.height(40.dp),
                    )
                    Text(
                        text = "加载失败，请检查网络后重试",
                        color = Theme.textSecondary,
                        fontSize = 14.sp,
                    )
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color(0xFF2E7BFF))
                            .clickable { retryToken.value += 1 }
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                    ) {
                        Text(
                            text = "点击重试",
                            color = Color.White,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
            books.value.isEmpty() -> {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        Icons.Default.Search,
                        contentDescription = null,
                        tint = Color.Gray.copy(alpha = 0.4f),
                        modifier = Modifier.height(40.dp),
                    )
                    Text(
                        text = emptyText,
                        color = Theme.textSecondary,
                        fontSize = 14.sp,
                    )
                }
            }
            else -> {
                // 自适应列宽：每列 160–220dp
                val columns = AdaptiveCappedGridCells(160.dp, 220.dp)
                LazyVerticalGrid(
                    columns = columns,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                ) {
                    // No item key is given, so grid items are identified by their position.
                    items(books.value) { book ->
                        BookCard(book = book, onTap = { navigateToDetail(book, isCourse) })
                    }
                }
            }
        }
    }
}

/**
 * A book with a null or empty guid shows a toast and does not navigate.
 */
internal fun navigateToDetail(book: BookItemModel, isCourse: Boolean) {
    val guid = book.guid.orEmpty()
    if (guid.isEmpty()) {
        ToastManager.show("数据异常，请稍后再试")
        return
    }
    // Course items open the course detail screen with the title, cover and lesson count already
    // known. Other items open the book detail screen with only the guid.
    if (isCourse) {
        // 课程优先使用 total_lessons，缺失时回退 totalChapters。
        val totalLessons = book.total_lessons ?: book.totalChapters
        Router.push(
            AppDestination.CourseDetail(
                guid,
                book.title,
                book.coverURL,
                totalLessons,
            ),
        )
    } else {
        Router.push(AppDestination.BookDetail(guid))
    }
}

/**
 * Card with a 20:29 cover, optional rating and Lexile badges, title, subtitle and lesson count.
 * The whole column is clickable.
 */
@Composable
internal fun BookCard(
    book: BookItemModel,
    onTap: () -> Unit,
) {
    // 固定 fontScale 为 1，卡片文字不随系统字号缩放。
    val fixedDensity = Density(density = LocalDensity.current.density, fontScale = 1f)
    CompositionLocalProvider(LocalDensity provides fixedDensity) {
        Column(
            modifier = Modifier
                .clickable { onTap() },
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Cover image — portrait aspect ratio 20:29
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(20f / 29f)
                    .clip(RoundedCornerShape(12.dp)),
            ) {
                // An empty cover URL draws a gradient placeholder instead of loading an image.
                if (book.coverURL.isNotEmpty()) {
                    AsyncImage(
                        model = book.coverURL,
                        contentDescription = book.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    FallbackCover(book)
                }
            }

            // Rating / Lexile badges
            val ratingScore = book.ratingScore ?: 0.0
            // A null rating counts as 0, and the badge appears only for a positive score. The
            // badge shows one decimal place, so 4.56 is shown as "4.6".
            val hasRating = ratingScore > 0
            // The badge row appears only if at least one badge has content, so it adds no spacing
            // when both are missing.
            val hasLexile = !book.lexileLabel.isNullOrEmpty()
            if (hasRating || hasLexile) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (hasRating) {
                        Badge(Color(0xFFFF8A8A)) {
                            Text(
                                text = "%.1f".format(book.ratingScore ?: 0.0),
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                style = BadgeTextStyle,
                            )
                        }
                    }
                    if (hasLexile) {
                        Badge(Color(0xFF5B8DEF)) {
                            Text(
                                text = book.lexileLabel.orEmpty(),
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                style = BadgeTextStyle,
                            )
                        }
                    }
                }
            }

            // Title, up to two lines
            Text(
                text = book.title ?: "快乐读书吧系列",
                color = Theme.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = CompactTextStyle,
            )
            // displaySubtitle always returns a non-empty string, so in practice this line always
            // shows.
            val subtitle = displaySubtitle(book)?.takeIf { it.isNotEmpty() }
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = Theme.textSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = CompactTextStyle,
                )
            }

            // Total chapters/lessons count
            val totalChapters = book.totalChaptersOrLessons?.takeIf { it > 0 }
            // Only a positive count is shown; for example, 12 renders as "共12讲". A null or zero
            // count hides the line.
            if (totalChapters != null) {
                Text(
                    text = "共${totalChapters}讲",
                    color = Theme.textSecondary,
                    fontSize = 11.sp,
                    style = CompactTextStyle,
                )
            }
        }
    }
}

/**
 * Uses the subtitle first, then the series name, then a fixed recommendation text.
 */
private fun displaySubtitle(book: BookItemModel): String? {
    if (!book.subtitle.isNullOrEmpty()) return book.subtitle
    if (!book.seriesName.isNullOrEmpty()) return book.seriesName
    return "学校推荐阅读"
}

/**
 * A small rounded pill with the given background color. Content is laid out in a row with 2dp
 * spacing.
 */
@Composable
private fun Badge(
    color: Color,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color)
            .padding(horizontal = 5.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            content()
        }
    }
}

@Composable
private fun FallbackCover(book: BookItemModel) {
    val palettes = listOf(
        listOf(Color(0xFF2E7BFF), Color(0xFF8FBEFF)),
        listOf(Color(0xFF5B8DEF), Color(0xFF8DC1FF)),
        listOf(Color(0xFF9B6DFF), Color(0xFFC9A8FF)),
        listOf(Color(0xFF11D7B0), Color(0xFF65E6C9)),
    )
    // The palette is chosen from the sum of the guid's character codes modulo 4, so the same guid
    // always gets the same gradient. For example, "ab" gives 97 + 98 = 195, and 195 % 4 = 3, the
    // fourth palette. An empty guid gives the first palette.
    val idx = book.guid.orEmpty().sumOf { it.code }.let {
        abs(it) % palettes.size
    }
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Brush.linearGradient(palettes[idx])),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the first two characters of the title. When the title is null, it shows "封面"
        // instead.
        Text(
            text = (book.title ?: "封面").take(2),
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Turning off font padding and trimming line height at both ends keeps 10sp badge text vertically
 * centered in its small padding.
 */
internal val BadgeTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both,
    ),
)

/**
 * Same settings as BadgeTextStyle, kept private for card titles and subtitles so their lines stay
 * tight.
 */
private val CompactTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both,
    ),
)
