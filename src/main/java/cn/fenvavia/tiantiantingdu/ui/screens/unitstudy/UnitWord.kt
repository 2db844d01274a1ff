package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

/**
 * 单元学习页内部数据结构
 */
data class UnitWord(
    val guid: String,
    val name: String?,
    val symbol_us: String?,
    val translation: String?,
    val detailGuid: String?,
    val letterSplits: List<WordLetterSegment>,
)
