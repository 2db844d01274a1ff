/*
 * Shows the shop tab: a tab row made of "全部" plus the saleable roles, and below it one of four
 * states for the selected tab's goods: loading, error with retry, empty, or a list. All state is
 * held in remembered MutableState values inside ShopScreen. loadGoods writes the goods, loading
 * flag and error text that the body reads. The tab row writes only the selected guid. A keyed
 * LaunchedEffect turns each tab change into a new load, and the retry button starts the same load
 * again for the current tab. GoodsRow draws one goods item from nullable model fields with
 * fallbacks.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.data.CommerceRepository
import cn.fenvavia.tiantiantingdu.data.model.SaleableRole
import cn.fenvavia.tiantiantingdu.data.model.ShopGoods
import cn.fenvavia.tiantiantingdu.data.net.ApiException
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

import coil.compose.AsyncImage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 商城页：
 * - 顶部 TAB：“全部”（空 guid，不按角色筛选）+ 可售角色
 * - 选中 TAB 后加载该角色下的商品，失败时显示错误文案与重试
 */
@Composable
fun ShopScreen() {
    // This scope backs the sign-out and retry coroutines; it is cancelled when ShopScreen leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()

    // Filled once by the first LaunchedEffect; it stays empty if the role request fails.
    val tabsList = remember { mutableStateOf<List<SaleableRole>>(emptyList()) }
    // "" is the 全部 tab: the goods of every role.
    val selectedTabGuid = remember { mutableStateOf("") }
    // Loads replace this list only when they succeed or fail, so while a new tab loads, the
    // previous tab's goods stay on screen.
    val goodsList = remember { mutableStateOf<List<ShopGoods>>(emptyList()) }
    // True from the start of loadGoods until it finishes or fails.
    val goodsLoading = remember { mutableStateOf(false) }
    // "" means the last load did not fail.
    val loadErrorText = remember { mutableStateOf("") }

    // Without roles only the 全部 tab is shown.
    LaunchedEffect(Unit) {
        runCatching { CommerceRepository.getSaleableRoles(false) }.onSuccess { tabsList.value = it }
    }
    // A tab switch cancels the load of the previous tab.
    LaunchedEffect(
        selectedTabGuid.value,
        block = shopLoadGoodsTask(goodsLoading, selectedTabGuid, goodsList, loadErrorText),
    )

    // statusBarsPadding keeps the 44dp title bar below the system status bar.
    Column(Modifier.fillMaxSize().background(Theme.background).statusBarsPadding()) {
        // 导航栏：标题 + 退出登录
        Box(Modifier.fillMaxWidth().height(44.dp)) {
            Text(
                "商城", color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.align(Alignment.Center),
            )
            // CenterEnd puts the sign-out text at the right edge of the title bar, on the same
            // line as the centred title.
            Text(
                "退出登录", color = Theme.textSecondary, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.CenterEnd)
                    .clickable {
                        // The toast shows before the sign-out delay ends and the session is cleared.
                        ToastManager.show("已退出登录")
                        // The sign-out runs in the screen's scope, so leaving the screen cancels
                        // it.
                        coroutineScope.launch(block = shopSignOutTask())
                    }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }

        // 角色 TAB（可横滑）
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            (listOf("" to "全部") + tabsList.value.map { (it.guid ?: "") to (it.name ?: "") }).forEach { (guid, name) ->
                val selected = selectedTabGuid.value == guid
                // A role with a null guid maps to "", the same key as 全部, so both tabs are
                // highlighted together and both load with "". A null name shows as an empty label.
                Column(
                    Modifier.clickable { selectedTabGuid.value = guid },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        name,
                        color = if (selected) Theme.primary else Color(0xFF333333),
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    // The underline is always laid out at 22×2dp and is only transparent when
                    // unselected, so tabs keep their height when the selection changes.
                    Box(
                        Modifier.width(22.dp).height(2.dp)
                            .background(if (selected) Theme.primary else Color.Transparent),
                    )
                }
            }
        }

        // weight(1f) gives the content area all the height left below the title bar and the tab
        // row.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The branches are checked in order. The spinner shows only when nothing is listed
            // yet, and an error takes precedence over the empty text.
            when {
                goodsLoading.value && goodsList.value.isEmpty() -> CircularProgressIndicator(
                    color = Theme.primary, modifier = Modifier.align(Alignment.Center),
                )
                // loadGoods empties the list when it sets the error text, so once a load has
                // failed this branch shows instead of stale goods.
                loadErrorText.value.isNotEmpty() -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Filled.WarningAmber, contentDescription = null,
                        tint = Color(0xFFFFA726).copy(alpha = 0.7f), modifier = Modifier.size(36.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(loadErrorText.value, fontSize = 13.sp, color = Theme.textSecondary)
                    Spacer(Modifier.height(12.dp))
                    Box(
                        Modifier.clip(RoundedCornerShape(99.dp)).background(Theme.primary)
                            .clickable {
                                // Retry reads selectedTabGuid when it runs, so it reloads the tab
                                // that is current now. It runs in the screen's scope, outside the
                                // keyed effect.
                                coroutineScope.launch(
                                    block = shopLoadGoodsTask(goodsLoading, selectedTabGuid, goodsList, loadErrorText),
                                )
                            }
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                    ) {
                        Text("重试", color = Color.White, fontSize = 13.sp)
                    }
                }
                goodsList.value.isEmpty() -> Text(
                    "暂无商品", color = Theme.textTertiary, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center),
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The list has no item keys, so rows are matched by position when the list
                    // changes.
                    items(goodsList.value) { goods -> GoodsRow(goods) }
                }
            }
        }
    }
}

/**
 * Loads the goods of the selected tab into [goodsList]. On failure the list is emptied and
 * [loadErrorText] holds the server's message, or a fallback for other errors.
 */
internal suspend fun loadGoods(
    goodsLoading: MutableState<Boolean>,
    selectedTabGuid: MutableState<String>,
    goodsList: MutableState<List<ShopGoods>>,
    loadErrorText: MutableState<String>,
) {
    // Setting both flags first makes the body show the spinner in place of the error while a retry
    // runs with an empty list.
    goodsLoading.value = true
    loadErrorText.value = ""
    try {
        // The guid is read at call time. "" asks for the goods of every role.
        goodsList.value = CommerceRepository.getShopGoods(selectedTabGuid.value)
    } catch (e: CancellationException) {
        // A cancelled load was replaced by the next tab's load, which owns the flags now.
        throw e
    } catch (e: Exception) {
        // An empty list together with a non-empty error selects the error branch in ShopScreen,
        // not "暂无商品".
        goodsList.value = emptyList()
        // Only an ApiException's message reaches the user. An ApiException with a null message and
        // any other exception both get the fallback text.
        loadErrorText.value = (e as? ApiException)?.message ?: "加载失败，请稍后重试"
    }
    // A cancelled load rethrows above and never reaches this line.
    goodsLoading.value = false
}

/** 商品行：图片 + 名称 + 描述 + 价格（原价划线）+ 已售 */
@Composable
private fun GoodsRow(goods: ShopGoods) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(Theme.radiusMedium))
            .background(Theme.cardBackground)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Coil loads the URL asynchronously. The field background stays visible until an image is
        // drawn over it.
        AsyncImage(
            model = goods.imageURL,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(Theme.fieldBackground),
        )
        // weight(1f) gives the text column the width left after the 64dp image and the 12dp gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                goods.name ?: "", color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The first non-null field wins even when it is empty. For example, description ""
            // with intro "Hi" gives "", so no description line is shown.
            val description = goods.description ?: goods.intro ?: goods.describe
            if (!description.isNullOrEmpty()) {
                Text(description, color = Theme.textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A null price shows as ￥0.00. Formatting uses the default locale, so 12.5 gives
                // ￥12.50 where the decimal separator is a dot.
                Text("￥" + "%.2f".format(goods.price ?: 0.0), color = Theme.danger, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // A null or non-positive original price hides the struck-through price.
                val originalPrice = goods.originalprice ?: 0.0
                if (originalPrice > 0) {
                    Text(
                        "￥" + "%.2f".format(originalPrice), color = Theme.textTertiary, fontSize = 12.sp,
                        textDecoration = TextDecoration.LineThrough,
                    )
                }
                // The weighted spacer pushes the sold count to the right end of the price row.
                Spacer(Modifier.weight(1f))
                // Only null hides the count, so a sale_count of 0 still shows "已售 0".
                if (goods.sale_count != null) {
                    Text("已售 ${goods.sale_count}", color = Theme.textTertiary, fontSize = 12.sp)
                }
            }
        }
    }
}
