package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/**
 * 词典查询命中信息
 */
data class DictPopupInfo(
    val word: String,
    val phonetic: String?,
    val entries: List<String>,
    val source: String?,
)
