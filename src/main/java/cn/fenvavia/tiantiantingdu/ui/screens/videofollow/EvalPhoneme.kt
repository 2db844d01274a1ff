package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

/** 音素级评分. */
internal data class EvalPhoneme(
    val symbol: String,
    val actual: String,
    val judgment: String,
    val score: Int,
    val pass: Boolean,
)
