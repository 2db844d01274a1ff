/*
 * Shows a video course and its lessons grouped by chapter. Initial state comes from
 * CourseDetailCache, and the route's prefilled title, cover and count fill any gaps.
 * CourseRepository is queried whenever the course guid or `recordsSaved` changes, and each
 * non-null result replaces the state and is written back to the cache. Each lesson row gets a
 * progress label from lessonState. A tap goes through openLesson, which hands the whole course to
 * PlayerHub before pushing the VideoPlayer route.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.CourseDetailCache
import cn.fenvavia.tiantiantingdu.data.CourseRepository
import cn.fenvavia.tiantiantingdu.data.model.CourseChapterModel
import cn.fenvavia.tiantiantingdu.data.model.CourseLessonModel
import cn.fenvavia.tiantiantingdu.data.model.CourseModel
import cn.fenvavia.tiantiantingdu.ui.components.DetailTopBar
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.ChapterProgressStore
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import coil.compose.AsyncImage

/**
 * 视频课详情：课程信息与按章分组的课时（含学习进度），点课时进入 VideoPlayer。
 * 先显示缓存（或路由带来的标题、封面、课时数），每次进入及每次写入进度后都向后台取最新进度。
 */
@Composable
fun CourseDetailScreen(
    courseGuid: String,
    prefillTitle: String? = null,
    prefillCover: String? = null,
    prefillLessons: Int? = null,
) {
    // Keyed by `courseGuid`, so a different course re-reads the cache and resets all four values,
    // while recompositions of the same course keep them.
    val cached = remember(courseGuid) { CourseDetailCache.get(courseGuid) }
    var course by remember(courseGuid) { mutableStateOf(cached?.course) }
    var chapters by remember(courseGuid) { mutableStateOf(cached?.chapters.orEmpty()) }
    var failed by remember(courseGuid) { mutableStateOf(false) }

    // The player reports where it stopped as it leaves, after this page has entered again.
    val recordsSaved by CourseRepository.recordsSaved.collectAsState()
    // Re-runs on a new `recordsSaved` value as well as on a new course. A change of key cancels
    // the fetch still in flight.
    LaunchedEffect(courseGuid, recordsSaved) {
        runCatching { CourseRepository.getDetail(courseGuid) }
            .onSuccess { d ->
                if (d != null) {
                    val c = CourseModel(courseGuid, d.title, d.description, d.cover_url, d.total_lessons)
                    course = c
                    chapters = d.chapters.orEmpty()
                    // Caching here lets the next visit draw this detail at once, before its own
                    // fetch returns.
                    CourseDetailCache.set(courseGuid, c, chapters)
                    failed = false
                }
            }
            // A failed refresh keeps what is already shown; only an empty page reports the failure.
            .onFailure { failed = course == null }
    }

    // Fetched or cached data wins over prefill. Title and cover fall back to empty strings, and
    // the count stays null when neither source has it.
    val title = course?.title ?: prefillTitle.orEmpty()
    val cover = course?.cover_url ?: prefillCover.orEmpty()
    val lessonCount = course?.total_lessons ?: prefillLessons

    Column(Modifier.fillMaxSize().background(Theme.background)) {
        DetailTopBar(title = title)
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Row(Modifier.fillMaxWidth().padding(Theme.spacingL), verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(
                        model = cover, contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.size(96.dp, 72.dp).clip(RoundedCornerShape(Theme.radiusSmall)),
                    )
                    Spacer(Modifier.width(Theme.spacingM))
                    Column {
                        Text(title, color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        // The lesson-count line is hidden when `lessonCount` is null.
                        if (lessonCount != null) Text("共 $lessonCount 课时", color = Theme.textSecondary, fontSize = 13.sp)
                        course?.description?.takeIf { it.isNotEmpty() }?.let {
                            Text(it, color = Theme.textTertiary, fontSize = 12.sp, maxLines = 2)
                        }
                    }
                }
            }
            // The notice sits under the header. It appears only when nothing is loaded at all.
            if (failed) item {
                Text("加载失败，请稍后再试", color = Theme.textTertiary, fontSize = 14.sp, modifier = Modifier.padding(Theme.spacingL))
            }
            // Each chapter adds a header item followed by one item per lesson. Null lessons leave
            // just the header.
            chapters.forEach { ch ->
                item {
                    Text(
                        ch.title.orEmpty(), color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = Theme.spacingL, vertical = Theme.spacingS),
                    )
                }
                items(ch.lessons.orEmpty()) { lesson ->
                    Row(
                        Modifier.fillMaxWidth().background(Theme.cardBackground)
                            .clickable { openLesson(courseGuid, title, cover, chapters, lesson) }
                            .padding(horizontal = Theme.spacingL, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(lesson.title.orEmpty(), color = Theme.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        Text(lessonStateLabel(lessonState(lesson)), color = Theme.textTertiary, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Finished wins first: `is_finished` true, or a percentage of at least FINISHED_PCT. Otherwise any
 * positive percentage or positive seconds means in progress, with the percentage truncated. For
 * example, 42.7 gives 42, and 30 seconds with a null percentage gives "已学 0%". Everything else is
 * untouched.
 */
private fun lessonState(lesson: CourseLessonModel): LessonState {
    val pct = lesson.last_position_pct ?: 0.0
    return when {
        lesson.is_finished == true || pct >= ChapterProgressStore.FINISHED_PCT -> LessonState.Finished
        pct > 0 || (lesson.progress_seconds ?: 0) > 0 -> LessonState.InProgress(pct.toInt())
        else -> LessonState.Untouched
    }
}

private fun lessonStateLabel(state: LessonState): String = when (state) {
    LessonState.Untouched -> "未学习"
    is LessonState.InProgress -> "已学 ${state.pct}%"
    LessonState.Finished -> "已学完"
}

/** 把整门课交给 PlayerHub（课程模式，VideoPlayer 的连播列表），再打开课时视频，从上次进度续播。 */
private fun openLesson(courseGuid: String, title: String, cover: String, chapters: List<CourseChapterModel>, lesson: CourseLessonModel) {
    // A null or empty URL shows an error toast and returns before PlayerHub is touched or any
    // route is pushed.
    val url = lesson.video_url.orEmpty()
    if (url.isEmpty()) {
        ToastManager.error("视频地址为空，无法播放")
        return
    }
    // The whole course is converted, not just the tapped chapter. Null strings become "", a null
    // duration becomes 0, and a null `is_finished` becomes false.
    val entries = chapters.map { ch ->
        PlayerHub.CourseChapterEntry(ch.guid.orEmpty(), ch.title.orEmpty(), ch.lessons.orEmpty().map {
            PlayerHub.CourseLessonEntry(it.guid.orEmpty(), it.title.orEmpty(), it.video_url.orEmpty(), it.duration_seconds ?: 0, it.is_finished == true)
        })
    }
    // PlayerHub is set, with the tapped lesson's guid as current, before the route is pushed.
    PlayerHub.setCurrentCourse(courseGuid, title, cover, entries, lesson.guid.orEmpty())
    // A finished lesson starts again from the beginning.
    val resume = if (lesson.is_finished == true) 0 else lesson.progress_seconds ?: 0
    // The arguments are positional: lesson guid, course guid, URL, duration (0 when null), resume
    // seconds and lesson title.
    Router.push(
        AppDestination.VideoPlayer(lesson.guid.orEmpty(), courseGuid, url, lesson.duration_seconds ?: 0, resume, lesson.title.orEmpty()),
    )
}
