package cn.fenvavia.tiantiantingdu.data.model

import com.google.gson.annotations.SerializedName

/** 应用功能开关原始结构（接口返回） */
data class AppFeaturesRaw(
    @SerializedName("show_activation_code") val showActivationCode: Boolean? = null
)
