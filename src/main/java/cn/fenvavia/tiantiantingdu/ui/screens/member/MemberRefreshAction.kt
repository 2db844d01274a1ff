/*
 * Callback object that starts a member screen refresh when invoked. Each call launches a coroutine
 * in the given scope, and that coroutine runs refreshMemberScreen with the same state holders this
 * object was built with. Because those holders are shared with the caller, the results appear
 * wherever they are read. Roles is held as read-only State.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.member

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.fenvavia.tiantiantingdu.data.model.MemberGoods
import cn.fenvavia.tiantiantingdu.data.model.RoleInfo
import cn.fenvavia.tiantiantingdu.data.model.SaleableRole

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MemberRefreshAction(
    private val scope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>,
    private val appFeaturesReady: MutableState<Boolean>,
    private val tabsList: MutableState<List<SaleableRole>>,
    private val selectedTabGuid: MutableState<String>,
    private val roles: State<List<RoleInfo>>,
    private val remainingDays: MutableState<Int>,
    private val goodsList: MutableState<List<MemberGoods>>,
    private val selectedGoodsIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns as soon as the coroutine is launched. A second call launches a second,
        // independent refresh.
        scope.launch {
            refreshMemberScreen(
                isRefreshing = isRefreshing,
                appFeaturesReady = appFeaturesReady,
                tabsList = tabsList,
                selectedTabGuid = selectedTabGuid,
                roles = roles,
                remainingDays = remainingDays,
                goodsList = goodsList,
                selectedGoodsIndex = selectedGoodsIndex,
            )
        }
    }
}
