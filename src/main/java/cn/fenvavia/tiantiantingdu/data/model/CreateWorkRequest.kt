/*
 * Gathers a work's book, chapter, media URLs, scores and subtitle data for creation; only the last
 * three fields have defaults, so all others must be passed.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class CreateWorkRequest(
    val bookGuid: String,
    val chapterGuid: String,
    val title: String,
    val bookName: String,
    val videoUrl: String,
    val audioUrl: String,
    val totalScore: Double,
    val pronunciation: Double,
    val fluency: Double,
    val integrity: Double,
    val rhythm: Double,
    val subtitleData: String,
    val isPublic: Boolean,
    val previewVideoUrl: String = "",
    val duration: Double = 0.0,
    val timelineVersion: Int = 1
)
