package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

/** Video Follow 数据 */
data class PreviewWorkData(
    val bookGuid: String, val chapterGuid: String, val title: String, val bookName: String,
    val videoUrl: String, val totalScore: Double,
    val pronunciation: Double, val fluency: Double, val integrity: Double, val rhythm: Double,
    val subtitleData: String, val audioSegments: List<PreviewAudioSegment>, val subtitles: List<Map<String, Any>>,
    /** 录制时间轴总时长 (秒) */
    val durationSec: Double = 0.0,
    /** 时间轴版本 */
    val timelineVersion: Int = 2
)
