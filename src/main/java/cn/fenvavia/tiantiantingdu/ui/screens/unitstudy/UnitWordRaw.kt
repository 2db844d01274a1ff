package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

/** 外层一行（可能有 guid/name/symbol_us/translation） */
data class UnitWordRaw(
    val guid: String? = null,
    val name: String? = null,
    val symbol_us: String? = null,
    val translation: String? = null,
    val book_unit_word_detail: UnitWordDetail? = null
)
