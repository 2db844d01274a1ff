package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

/**
 * 学习记录 - 单词详情
 */
data class StudyRecordDetail(
    val guid: String? = null,
    val id: Int? = null,
    val name: String? = null,                 // 单词
    val translation: String? = null,          // 中文解释
    val symbol_us: String? = null,            // 美式音标
    val symbol_en: String? = null,            // 英式音标
    val voice_us_url: String? = null,         // 美式发音URL
    val voice_en_url: String? = null,         // 英式发音URL
    val words_image_url: String? = null,      // 图片URL
    val letter_split_data_list: List<Map<String, String>>? = null, // 拆分字母
    val word_color_json: String? = null        // 颜色显示
)
