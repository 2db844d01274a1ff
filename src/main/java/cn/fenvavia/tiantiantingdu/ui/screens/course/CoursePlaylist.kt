/*
 * Flattens the chapters of PlayerHub's current course into one lesson list, rebuilt on every read,
 * and selects lessons by index through their guid.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayInfoStore
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

/**
 * 视频课播放列表：PlayerHub 当前课程的全部课时（按章顺序），currentIndex 是 PlayerHub 当前课时的位置
 * （不在列表中时为 -1），写入即切换 PlayerHub 的当前课时；播放模式与听读共用 PlayInfoStore。
 */
internal object CoursePlaylist {
    val list: List<PlayerHub.CourseLessonEntry>
        get() = PlayerHub.currentCourseChapters.value.flatMap { it.lessons }

    /**
     * The getter returns the first lesson with a matching guid. The setter throws for any index
     * outside 0 until list.size.
     */
    var currentIndex: Int
        get() = list.indexOfFirst { it.guid == PlayerHub.currentChapterGuid }
        set(value) { PlayerHub.setCurrentChapterGuid(list[value].guid) }

    val loopMode: String get() = PlayInfoStore.loopMode.value
}
