/*
 * Runs one member screen refresh: sets the refreshing flag, awaits loadData with every state
 * holder passed through unchanged, then clears the flag.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.member

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.fenvavia.tiantiantingdu.data.model.MemberGoods
import cn.fenvavia.tiantiantingdu.data.model.RoleInfo
import cn.fenvavia.tiantiantingdu.data.model.SaleableRole

internal suspend fun refreshMemberScreen(
    isRefreshing: MutableState<Boolean>,
    appFeaturesReady: MutableState<Boolean>,
    tabsList: MutableState<List<SaleableRole>>,
    selectedTabGuid: MutableState<String>,
    roles: State<List<RoleInfo>>,
    remainingDays: MutableState<Int>,
    goodsList: MutableState<List<MemberGoods>>,
    selectedGoodsIndex: MutableState<Int>,
) {
    isRefreshing.value = true
    loadData(
        appFeaturesReady = appFeaturesReady,
        tabsList = tabsList,
        selectedTabGuid = selectedTabGuid,
        roles = roles,
        remainingDays = remainingDays,
        goodsList = goodsList,
        selectedGoodsIndex = selectedGoodsIndex,
    )
    // Reached only after loadData returns normally, so the flag stays true for the whole load.
    isRefreshing.value = false
}
