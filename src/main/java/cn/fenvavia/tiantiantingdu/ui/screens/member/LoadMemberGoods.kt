/*
 * Suspending pass-through that hands the selected tab id, goods list and selected goods index to
 * loadGoods unchanged, adding no logic of its own.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.member

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.model.MemberGoods

internal suspend fun loadMemberGoods(
    selectedTabGuid: MutableState<String>,
    goodsList: MutableState<List<MemberGoods>>,
    selectedGoodsIndex: MutableState<Int>,
) {
    loadGoods(
        selectedTabGuid = selectedTabGuid,
        goodsList = goodsList,
        selectedGoodsIndex = selectedGoodsIndex,
    )
}
