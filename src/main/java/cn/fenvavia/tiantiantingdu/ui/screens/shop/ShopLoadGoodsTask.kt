package cn.fenvavia.tiantiantingdu.ui.screens.shop

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.model.ShopGoods

import kotlinx.coroutines.CoroutineScope

/**
 * 加载商品列表（调用 [loadGoods]）。
 */
fun shopLoadGoodsTask(
    goodsLoading: MutableState<Boolean>,
    selectedTabGuid: MutableState<String>,
    goodsList: MutableState<List<ShopGoods>>,
    loadErrorText: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    loadGoods(goodsLoading, selectedTabGuid, goodsList, loadErrorText)
}
