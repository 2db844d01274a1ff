package cn.fenvavia.tiantiantingdu.data.model

import com.google.gson.annotations.SerializedName

/**
 * OCR 识别结果
 */
data class OcrResp(
    @SerializedName("TextResult") val textResult: String? = null
)
