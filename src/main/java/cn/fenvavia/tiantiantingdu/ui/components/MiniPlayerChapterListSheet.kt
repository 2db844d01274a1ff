package cn.fenvavia.tiantiantingdu.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * mini player 的章节列表底部弹窗。
 *
 * 听读：当前书的章节（ChapterListItem，点行即播放该章并关闭）；课程：按章分组的课时（章名 + LessonListItem）。标题行的"查看原文"把当前章交给 [onOpenChapter]，"播放"把它交给 [onChapterSelect]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MiniPlayerChapterListSheet(
    onDismiss: () -> Unit,
    onChapterSelect: (String) -> Unit,
    onOpenChapter: (String) -> Unit,
) {
    val kind = PlayerHub.currentKindFlow.collectAsState()
    val title = PlayerHub.currentBookTitleFlow.collectAsState()
    val chapters = PlayerHub.currentChapters.collectAsState()
    val courseChapters = PlayerHub.currentCourseChapters.collectAsState()
    val currentGuid = PlayerHub.currentChapterGuidFlow.collectAsState()

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Theme.background) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = title.value,
                modifier = Modifier.weight(1f),
                color = Theme.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text("播放", color = Theme.primary, fontSize = 13.sp,
                modifier = Modifier.clickable { onChapterSelect(currentGuid.value) })
            Text("查看原文", color = Theme.primary, fontSize = 13.sp,
                modifier = Modifier.clickable { onOpenChapter(currentGuid.value) })
        }
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
            if (kind.value == PlayerHub.ContentKind.COURSE) {
                for (ch in courseChapters.value) {
                    item(contentType = "title") {
                        Text(
                            text = ch.title,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 14.dp, bottom = 6.dp),
                            color = Theme.textTertiary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    items(
                        count = ch.lessons.size,
                        key = LessonListKey({ it.guid }, ch.lessons),
                        contentType = LessonListContentType(LessonListNullKey, ch.lessons),
                    ) { index -> LessonListItem(ch.lessons, onDismiss, currentGuid).invoke(this, index, currentComposer, 0) }
                }
            } else {
                val list = chapters.value
                items(
                    count = list.size,
                    key = ChapterListKey({ it.guid }, list),
                    contentType = ChapterListContentType(ChapterListNullKey, list),
                ) { index -> ChapterListItem(list, onDismiss, currentGuid).invoke(this, index, currentComposer, 0) }
            }
        }
    }
}

/**
 * 听读章节行。由 [ChapterListItem] 以它自己的 composer 调用，行内容作为 composable lambda 在这个 composer 上组合。
 */
internal fun ChapterRow(entry: PlayerHub.ChapterEntry, isCurrent: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) {
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    (listRow(entry.name, isCurrent, onClick) as (Composer, Int) -> Unit).invoke(composer, changed)
}

/** 课程课时行，同 [ChapterRow]，由 [LessonListItem] 调用。 */
internal fun CourseLessonRow(entry: PlayerHub.CourseLessonEntry, isCurrent: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) {
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    (listRow(entry.title, isCurrent, onClick) as (Composer, Int) -> Unit).invoke(composer, changed)
}

/** 当前章高亮为主题色并加粗。 */
private fun listRow(name: String, isCurrent: Boolean, onClick: () -> Unit): @Composable () -> Unit = {
    Text(
        text = name,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        color = if (isCurrent) Theme.primary else Theme.textPrimary,
        fontSize = 15.sp,
        fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
