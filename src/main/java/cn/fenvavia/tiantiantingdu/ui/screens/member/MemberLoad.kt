package cn.fenvavia.tiantiantingdu.ui.screens.member

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.fenvavia.tiantiantingdu.data.CommerceRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.model.MemberGoods
import cn.fenvavia.tiantiantingdu.data.model.RoleInfo
import cn.fenvavia.tiantiantingdu.data.model.SaleableRole

/** MemberScreen's goods load over state holders: the goods of the selected role tab. */
internal suspend fun loadGoods(
    selectedTabGuid: MutableState<String>,
    goodsList: MutableState<List<MemberGoods>>,
    selectedGoodsIndex: MutableState<Int>,
) {
    // An empty guid means no tab is selected, so no goods are requested.
    if (selectedTabGuid.value.isEmpty()) return
    // On failure the previous list and index stay; the index is reset only with a new list.
    val goods = runCatching { CommerceRepository.getMemberGoods(selectedTabGuid.value) }.getOrNull() ?: return
    goodsList.value = goods
    selectedGoodsIndex.value = 0
}

/** MemberScreen's full load over state holders: app features, saleable roles as tabs (first selected), its goods. */
internal suspend fun loadData(
    appFeaturesReady: MutableState<Boolean>,
    tabsList: MutableState<List<SaleableRole>>,
    selectedTabGuid: MutableState<String>,
    roles: State<List<RoleInfo>>,
    remainingDays: MutableState<Int>,
    goodsList: MutableState<List<MemberGoods>>,
    selectedGoodsIndex: MutableState<Int>,
) {
    SessionManager.fetchAppFeatures()
    appFeaturesReady.value = true

    runCatching {
        val saleable = CommerceRepository.getSaleableRoles(true)
        tabsList.value = saleable
        if (saleable.isNotEmpty()) {
            selectedTabGuid.value = saleable.first().guid ?: ""
            // The session role matching the tab's code gives the days left (truncated); none gives 0.
            val info = roles.value.firstOrNull { it.role == saleable[0].code }
            remainingDays.value = (info?.remainingDays ?: 0.0).toInt()
        }
    }
    loadGoods(selectedTabGuid, goodsList, selectedGoodsIndex)
}
