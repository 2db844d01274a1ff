package cn.fenvavia.tiantiantingdu.core

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 应用级界面状态：当前选中的 Tab，以及跨 Tab 传递的一次性请求（打开兑换、切到阅读页某个子 Tab）。
 * MainTabView 与各 Tab 页共用同一个实例。
 */
class AppState : ViewModel() {
    enum class Tab { Read, Bookshelf, Shop, Vocabulary, Profile }

    private val _selectedTab = MutableStateFlow(Tab.Read)
    val selectedTab: StateFlow<Tab> = _selectedTab.asStateFlow()

    /** 为 true 时「我的」页打开兑换入口，处理后由它复位。 */
    private val _pendingRedemption = MutableStateFlow(false)
    val pendingRedemption: StateFlow<Boolean> = _pendingRedemption.asStateFlow()

    /** 阅读页待切换的子 Tab（其 raw 值），由阅读页取走。 */
    private val _pendingTargetReadTab = MutableStateFlow<String?>(null)
    val pendingTargetReadTab: StateFlow<String?> = _pendingTargetReadTab.asStateFlow()

    fun selectTab(tab: Tab) {
        _selectedTab.value = tab
    }

    fun setPendingRedemption(pending: Boolean) {
        _pendingRedemption.value = pending
    }

    fun setPendingTargetReadTab(tab: String?) {
        _pendingTargetReadTab.value = tab
    }

    /**
     * Takes the pending target and clears it; a target outside [allowed] is dropped and gives null.
     */
    fun consumePendingTargetReadTab(allowed: Set<String>): String? {
        val target = _pendingTargetReadTab.value ?: return null
        _pendingTargetReadTab.value = null
        return target.takeIf { it in allowed }
    }
}
