package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

/**
 * 例句
 */
data class WEExam(
    val tabList: List<WEExamTab>? = null,// 例句Tab
    val splitNum: Int? = null,// 分割字段
)
