package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

/**
 * 学习记录 - 接口返回
 */
data class StudyRecordLogResp(
    val listHas: List<StudyRecordWord>? = null,             // 熟记
    val listOff: List<StudyRecordWord>? = null,             // 未熟记
    val listIsunderstood: List<StudyRecordWord>? = null,    // 听懂
    val listIsunderstoodOff: List<StudyRecordWord>? = null, // 未听懂
    val listCollect: List<StudyRecordWord>? = null,         // 收藏
    val listAll: List<StudyRecordWord>? = null              // 全部
)
