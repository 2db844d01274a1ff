package cn.fenvavia.tiantiantingdu.data.model

/** 应用功能开关数据结构 */
data class AppFeatures(
    var showActivationCode: Boolean = false
)
