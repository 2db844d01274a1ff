package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import com.google.gson.annotations.SerializedName

// ===================== 数据模型 =====================

data class KeyDifficultySummary(
    val title: String? = null,
    @SerializedName("KeyDifficulties") val keyDifficulties: List<String>? = null
)
