package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 识词详情面板的 UI 状态。 */
class WordLookupState {
    /** 最近一次识词请求的序号。 */
    var latestRequestId: Int = 0

    /** 正在显示详情的单词（空串 = 无查词项）。 */
    var word: String by mutableStateOf("")

    /** 当前词条的释义列表（加载完成后填入）。 */
    var entries: List<String> by mutableStateOf(emptyList())

    /** 音标文本。 */
    var phonetic: String? by mutableStateOf(null)

    /** 词条来源：local=本地词库，youdao=联网词典，null=无数据。 */
    var source: String? by mutableStateOf(null)

    /** 该词对应的单位单词 id。 */
    var detailId: Int? by mutableStateOf(null)

    /** 单词朗读音频地址。 */
    var voiceUrl: String? by mutableStateOf(null)

    /** 加载中标识。 */
    var isLoading: Boolean by mutableStateOf(false)

    /** 正在请求中的单词。 */
    var inflightWord: String = ""
}
