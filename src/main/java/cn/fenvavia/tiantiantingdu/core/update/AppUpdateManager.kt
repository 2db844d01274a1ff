package cn.fenvavia.tiantiantingdu.core.update

import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppUpdateManager {

    private val _state = MutableStateFlow<UpdateState?>(null)
    val state: StateFlow<UpdateState?> = _state.asStateFlow()

    @Volatile private var checking = false
    @Volatile private var launchChecked = false

    /** Hides the update prompt. */
    fun dismiss() {
        _state.value = null
    }

    /** Silent check on startup, run once: shows the dialog only for a forced update. */
    suspend fun checkOnLaunch() {
        if (launchChecked) return
        // Set before the check runs, so a launch check that fails or finds nothing is not
        // repeated.
        launchChecked = true
        check(manual = false)
    }

    /** User-initiated check from settings: always gives feedback, whether or not there's an update. */
    suspend fun checkManually() = check(manual = true)

    private suspend fun check(manual: Boolean) {
        // A call arriving while another check is running returns with no toast, even a manual one.
        if (checking) return
        checking = true
        try {
            val res = ApiClient.post(
                "/app_version/GetAppLatestInfo",
                null,
                AppUpdateInfo::class.java,
            )
            val info = res.data
            if (info == null) {
                if (manual) ToastManager.show("已是最新版本")
                return
            }
            val currentCode = currentVersionCode
            // A missing or zero latest code never counts as an update; with current 22021, latest
            // 22022 is one.
            val hasUpdate =
                info.latestVersionCode > 0 && info.latestVersionCode > currentCode
            if (!hasUpdate) {
                if (manual) ToastManager.show("已是最新版本")
                return
            }
            // 强制升级：forceUpdate 为真，或当前版本低于最低支持版本 minNativeVersionCode
            val forced = info.forceUpdate ||
                (info.minNativeVersionCode > 0 && currentCode > 0 &&
                    currentCode < info.minNativeVersionCode)
            // Launch-time checks stay silent unless the update is forced.
            if (!manual && !forced) return
            // Reached only for manual checks or forced updates. For example, minNativeVersionCode
            // 22030 above the current 22021 forces the update even when forceUpdate is false.
            _state.value = UpdateState(info = info, force = forced)
        } catch (e: Exception) {
            // Silent on launch failure.
            if (manual) ToastManager.show("检查更新失败，请稍后再试")
        } finally {
            checking = false
        }
    }

    val currentVersionCode: Int get() = 22021
}
