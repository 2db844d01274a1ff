/*
 * Immutable snapshot of the login screen's form input, loading, error, countdown, device-limit and
 * one-click flags; every field has a default, so LoginUiState() is an empty, idle form on tab 0.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import cn.fenvavia.tiantiantingdu.data.DeviceLimitDevice

/**
 * As a data class, copy() yields a new state with chosen fields changed.
 */
data class LoginUiState(
    val currentTab: Int = 0,
    val phone: String = "",
    val smsCode: String = "",
    val username: String = "",
    val password: String = "",
    val agreed: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val countdown: Int = 0,
    val showDeviceLimit: Boolean = false,
    val deviceLimitDevices: List<DeviceLimitDevice> = emptyList(),
    val deviceLimitUserGuid: String = "",
    val oneClickVisible: Boolean = false,
    val oneClickAvailable: Boolean = false,
    val oneClickLoading: Boolean = false,
)
