package cn.fenvavia.tiantiantingdu.core.audio

/**
 * API 响应模型
 */
internal data class UploadGuidData(
    val guid: String? = null,
)
