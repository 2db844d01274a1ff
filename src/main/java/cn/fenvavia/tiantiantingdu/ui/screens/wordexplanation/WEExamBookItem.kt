package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

/**
 * 教材例句
 */
data class WEExamBookItem(
    val en: String? = null,
    val textList: List<WEColorText>? = null,
    val zh: String? = null,
    val videoNameZh: String? = null,// 视频中文名
    val picUrl: String? = null,// 图片
    val audioUrl: String? = null,// 音频
)
