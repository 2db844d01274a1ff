/*
 * Runs the login screen through one StateFlow of LoginUiState. The state starts from
 * SavedCredentials and is replaced by copy on every input change or network result. Setters clean
 * the input, and login() checks agreement, then sends SMS or password login through validation and
 * callLogin. One-click login goes from prepare to requestToken and then exchangeOneClickToken. A
 * device-limit error switches the screen to a device list, where kickAndRelogin kicks one device
 * and replays the stored parameters through retryPendingLogin. Every successful path ends in
 * onLoginSuccess, and the SMS cooldown lives in SavedCredentials, which a ticking job polls.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.core.SavedCredentials
import cn.fenvavia.tiantiantingdu.core.onelogin.OneClickLoginManager
import cn.fenvavia.tiantiantingdu.core.onelogin.OneClickTokenResult
import cn.fenvavia.tiantiantingdu.data.AuthRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.net.ApiException
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 登录页 ViewModel：验证码登录、密码登录与一键登录。
 *
 * UI 状态 LoginUiState 的 StateFlow 与各方法都放在本类；计时器 Job 由本类持有、随 viewModelScope 取消。
 */
class LoginViewModel : ViewModel() {

    /**
     * Seeded by initialState, so saved phone, username, password, tab and any remaining SMS
     * cooldown show up on the first collection.
     */
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    private fun initialState(): LoginUiState {
        val phone = SavedCredentials.loadPhone()
        val username = SavedCredentials.loadUsername()
        val password = SavedCredentials.loadPassword()
        val lastTab = SavedCredentials.loadLastTab()
        return LoginUiState(
            currentTab = lastTab,
            phone = phone,
            username = username,
            password = password,
            // 恢复验证码冷却的剩余时间
            countdown = SavedCredentials.remainingSmsCooldown(),
        )
    }

    /**
     * At most one ticker runs, because resumeTicking cancels the previous job before it stores a
     * new one.
     */
    private var tickJob: Job? = null
    /** 最近一次登录调用的参数，供 retryPendingLogin 重试 */
    private var lastLoginParams: LastLoginParams? = null

    /** 若验证码冷却未结束则恢复倒计时 Job */
    fun restoreCountdownIfNeeded() {
        // The cooldown survives recreation because the remaining time is read from
        // SavedCredentials and not from the state.
        if (SavedCredentials.remainingSmsCooldown() > 0) resumeTicking()
    }

    fun setTab(index: Int) { _state.value = _state.value.copy(currentTab = index, errorMessage = null) }
    fun setPhone(v: String) {
        // Example: "+86 138-0013-8000" becomes "8613800138000", which has 13 digits and starts
        // with 86, so it is cut to "13800138000". An input of exactly 11 digits that starts with
        // 86 is kept as typed.
        val digits = v.filter { it in '0'..'9' }
        // 剥离前缀 86
        val cleaned = if (digits.startsWith("86") && digits.length > 11) digits.drop(2) else digits
        // The 11-digit cap is applied after the prefix is stripped.
        _state.value = _state.value.copy(phone = cleaned.take(11))
    }
    fun setSmsCode(v: String) {
        _state.value = _state.value.copy(smsCode = v.filter { it in '0'..'9' }.take(6))
    }
    fun setUsername(v: String) {
        val current = _state.value
        // 用户名与已保存账号不同时清空密码，避免不同账号下错用旧密码
        val cleaned = if (v == SavedCredentials.loadUsername()) current.password else ""
        _state.value = current.copy(username = v, password = cleaned)
    }
    /**
     * Only the length is capped here; validatePassword enforces the character rules at login.
     */
    fun setPassword(v: String) { _state.value = _state.value.copy(password = v.take(20)) }
    fun toggleAgreed() { _state.value = _state.value.copy(agreed = !_state.value.agreed) }

    /** 关闭设备数超限弹窗 */
    fun dismissDeviceLimit() {
        _state.value = _state.value.copy(showDeviceLimit = false)
    }

    /**
     * Each validator reports failure through this message and returns false, so callers only need
     * to return.
     */
    private fun setError(msg: String?) { _state.value = _state.value.copy(errorMessage = msg) }
    fun dismissError() { setError(null) }

    private fun validatePhone(): Boolean {
        // Needs exactly 11 digits, with 1 first and 3–9 second.
        val ok = Regex("^1[3-9]\\d{9}$").matches(_state.value.phone)
        if (!ok) { setError("手机号格式不正确"); return false }
        return true
    }
    private fun validateSmsCode(): Boolean {
        // setSmsCode already caps the code at 6 digits; this also rejects fewer than 4.
        val ok = Regex("^\\d{4,6}$").matches(_state.value.smsCode)
        if (!ok) { setError("验证码为4～6位数字"); return false }
        return true
    }
    private fun validateUsername(): Boolean {
        if (_state.value.username.isEmpty()) { setError("请输入账号或手机号"); return false }
        return true
    }
    private fun validatePassword(): Boolean {
        val ok = Regex("^[A-Za-z0-9]{8,20}$").matches(_state.value.password)
        if (!ok) { setError("密码应为8～20位字母或数字"); return false }
        return true
    }

    fun sendVerificationCode() {
        // Phone validation runs before the cooldown check, so an invalid number still shows an
        // error during cooldown.
        if (!validatePhone()) return
        // 冷却期内不重复调用接口
        if (_state.value.countdown > 0) return
        setError(null)
        viewModelScope.launch {
            // The countdown starts only after the send succeeds. A failure leaves the countdown at
            // 0, so the user can try again at once.
            try { AuthRepository.sendSmsCode(_state.value.phone); startCountdown() }
            catch (e: Exception) { setError((e as? ApiException)?.message ?: "验证码发送失败") }
        }
    }

    private fun startCountdown() {
        // The send time is recorded first so the polling in resumeTicking sees the new cooldown.
        // The 60 gives instant feedback until the first poll overwrites it.
        SavedCredentials.markSmsSent()
        _state.value = _state.value.copy(countdown = 60)
        resumeTicking()
    }

    /** 按 SavedCredentials 中的剩余冷却时间驱动倒计时 UI */
    private fun resumeTicking() {
        tickJob?.cancel()
        tickJob = viewModelScope.launch {
            // Each pass recomputes the remaining time from the stored send time instead of
            // decrementing, so delay drift does not build up. The loop stops after it writes a
            // non-positive value.
            while (true) {
                val remaining = SavedCredentials.remainingSmsCooldown()
                _state.value = _state.value.copy(countdown = remaining)
                if (remaining <= 0) break
                delay(1000)
            }
        }
    }

    fun login() {
        if (!_state.value.agreed) {
            setError("请查看并同意协议后再进行登录")
            return
        }
        setError(null)
        // Tab 0 means SMS login; any other index goes to password login.
        if (_state.value.currentTab == 0) smsLogin() else passwordLogin()
    }

    fun prepareOneClickLogin(context: Context) {
        // When one-click login is not configured, the state is left untouched and the one-click UI
        // stays hidden.
        if (!OneClickLoginManager.isConfigured()) return
        _state.value = _state.value.copy(oneClickVisible = true)
        // The visible flag is set even when one-click login is already available; only the
        // prepare call is skipped.
        if (_state.value.oneClickAvailable) return

        viewModelScope.launch {
            // An exception from prepare counts as unavailable.
            val available = runCatching {
                OneClickLoginManager.prepare(context.applicationContext)
            }.getOrDefault(false)
            _state.value = _state.value.copy(oneClickAvailable = available)
        }
    }

    fun oneClickLogin(activity: Activity) {
        // Ignores repeated taps while a request is running.
        if (_state.value.oneClickLoading) return
        setError(null)
        _state.value = _state.value.copy(oneClickLoading = true)
        viewModelScope.launch {
            try {
                if (OneClickLoginManager.isAvailable()) {
                    // A cancelled request only quits the one-click flow and shows no error.
                    when (val result = OneClickLoginManager.requestToken(activity)) {
                        is OneClickTokenResult.Success -> exchangeOneClickToken(result.token)
                        is OneClickTokenResult.Cancelled -> OneClickLoginManager.quit()
                        is OneClickTokenResult.Failed -> {
                            OneClickLoginManager.quit()
                            setError(result.message)
                        }
                    }
                } else {
                    // Shows why one-click login is unavailable, then prepares again to refresh
                    // availability. A failing prepare leaves oneClickAvailable as it was.
                    setError(OneClickLoginManager.getUnavailableReason())
                    _state.value = _state.value.copy(oneClickLoading = false)
                    runCatching {
                        OneClickLoginManager.prepare(activity.applicationContext)
                    }.onSuccess { available ->
                        _state.value = _state.value.copy(oneClickAvailable = available)
                    }
                }
            } finally {
                // 无论结果如何都结束一键登录加载态
                _state.value = _state.value.copy(oneClickLoading = false)
            }
        }
    }

    /**
     * Every outcome calls quit: an empty token, success and an exception.
     */
    private suspend fun exchangeOneClickToken(spToken: String) {
        try {
            val token = AuthRepository.oneClickLogin(spToken)
            if (token.isEmpty()) {
                OneClickLoginManager.quit()
                setError("登录失败：未获取到登录凭证")
                return
            }
            OneClickLoginManager.quit()
            onLoginSuccess(token)
        } catch (e: Exception) {
            OneClickLoginManager.quit()
            val info = AuthRepository.parseDeviceLimitFromError(e)
            if (info != null) {
                // Cleared so an earlier SMS or password login cannot be replayed.
                // retryPendingLogin then returns false, and kickAndRelogin reports failure after
                // the kick.
                lastLoginParams = null
                _state.value = _state.value.copy(
                    showDeviceLimit = true,
                    deviceLimitDevices = info.devices,
                    deviceLimitUserGuid = info.userGuid
                )
                ToastManager.warning("设备数量已达上限，请选择一个设备退出")
            } else {
                setError((e as? ApiException)?.message ?: "一键登录失败")
            }
        }
    }

    private fun smsLogin() {
        if (!validatePhone() || !validateSmsCode()) return
        val phone = _state.value.phone
        val code = _state.value.smsCode
        // Stored before the request so a device-limit result can retry with the same phone and
        // code.
        lastLoginParams = LastLoginParams.Phone(phone, code)
        _state.value = _state.value.copy(isLoading = true)
        viewModelScope.launch {
            // The callback saves credentials only after a non-empty token and before
            // onLoginSuccess runs.
            callLogin(isPhone = true, account = phone, credential = code) {
                SavedCredentials.savePhoneLogin(phone)
            }
        }
    }

    private fun passwordLogin() {
        if (!validateUsername() || !validatePassword()) return
        val account = _state.value.username
        val password = _state.value.password
        lastLoginParams = LastLoginParams.Password(account, password)
        _state.value = _state.value.copy(isLoading = true)
        viewModelScope.launch {
            callLogin(isPhone = false, account = account, credential = password) {
                SavedCredentials.saveAccountLogin(account, password)
            }
        }
    }

    /** 统一处理登录成功 / 设备数超限 / 其它错误 */
    private suspend fun callLogin(
        isPhone: Boolean,
        account: String,
        credential: String,
        onSuccess: () -> Unit
    ) {
        try {
            val token = if (isPhone) AuthRepository.smsLogin(account, credential)
                        else AuthRepository.passwordLogin(account, credential)
            if (token.isNotEmpty()) {
                onSuccess()
                onLoginSuccess(token)
            } else {
                setError("登录失败：未获取到登录凭证")
            }
            // isLoading is cleared only after onLoginSuccess returns, so the spinner also covers
            // the session refresh.
            _state.value = _state.value.copy(isLoading = false)
        } catch (e: Exception) {
            // 先从错误中解析设备超限信息；取不到再单独查询
            val info = AuthRepository.parseDeviceLimitFromError(e)
                ?: AuthRepository.parseDeviceLimit(isPhone, account, credential)
            if (info != null) {
                _state.value = _state.value.copy(
                    showDeviceLimit = true,
                    deviceLimitDevices = info.devices,
                    deviceLimitUserGuid = info.userGuid,
                    isLoading = false
                )
                ToastManager.warning("设备数量已达上限，请选择一个设备退出")
            } else {
                setError((e as? ApiException)?.message ?: "登录失败")
                _state.value = _state.value.copy(isLoading = false)
            }
        }
    }

    private suspend fun onLoginSuccess(token: String) {
        SessionManager.saveToken(token)
        // A fetchUserInfo that throws counts the same as one that returns false.
        val firstRefreshSucceeded = runCatching { SessionManager.fetchUserInfo() }.getOrDefault(false)
        if (!firstRefreshSucceeded) {
            // The pending mark is set before fetchAppFeatures. Reconciliation and its toast happen
            // only when the first user-info fetch failed.
            SessionManager.markEntitlementRefreshPending(token)
        }
        SessionManager.fetchAppFeatures()
        if (!firstRefreshSucceeded) {
            val reconciled = SessionManager.reconcilePendingEntitlementRefresh(3, token)
            if (!reconciled) {
                ToastManager.show("网络不稳定，部分内容可能未加载，请下拉刷新")
            }
        }
    }

    /** 从设备超限列表中移除指定设备 */
    fun removeDeviceFromList(guid: String) {
        val current = _state.value
        _state.value = current.copy(
            deviceLimitDevices = current.deviceLimitDevices.filterNot { it.guid == guid }
        )
    }

    /** 踢出设备后从列表移除并重试登录；踢出失败或重试未登录成功时返回失败。 */
    suspend fun kickAndRelogin(tokenGuid: String): Result<Unit> = runCatching {
        // If the kick throws, runCatching returns a failure and the device stays in the list.
        AuthRepository.kickDevice(_state.value.deviceLimitUserGuid, tokenGuid)
        removeDeviceFromList(tokenGuid)
        // When the retry returns false, check throws IllegalStateException with this message,
        // which becomes the failure. The device has already been removed from the list by then.
        check(retryPendingLogin()) { "重试登录失败" }
    }

    /**
     * 用超限前保存的原始登录参数重试一次登录。
     * 成功返回 true；失败静默返回 false。
     */
    suspend fun retryPendingLogin(): Boolean {
        // Without stored parameters, for example after a one-click device-limit error, this
        // returns false with no network call.
        val params = lastLoginParams ?: return false
        return try {
            val token = when (params) {
                is LastLoginParams.Phone ->
                    AuthRepository.smsLogin(params.phone, params.smsCode).also {
                        // As in callLogin, credentials are saved only for a non-empty token.
                        if (it.isNotEmpty()) SavedCredentials.savePhoneLogin(params.phone)
                    }
                is LastLoginParams.Password ->
                    AuthRepository.passwordLogin(params.username, params.password).also {
                        if (it.isNotEmpty()) SavedCredentials.saveAccountLogin(params.username, params.password)
                    }
            }
            if (token.isNotEmpty()) {
                onLoginSuccess(token)
                true
            } else false
        } catch (_: Exception) {
            false
        }
    }
}
