package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

/** 内层 book_unit_word_detail */
data class UnitWordDetail(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val symbol_us: String? = null,
    val translation: String? = null,
    val letter_split_data_list: List<Map<String, String>>? = null,
    val word_color_json: String? = null
)
