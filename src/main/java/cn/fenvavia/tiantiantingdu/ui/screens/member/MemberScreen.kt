/*
 * Builds the membership page from session state plus catalogue data fetched through
 * CommerceRepository. MemberScreen holds all screen state in remembered values: loadData first
 * fetches app features, then the saleable roles (selecting the first one), then the goods for that
 * role. A tab click changes the selected role, recomputes remaining days and reloads the goods,
 * while pull-to-refresh clears every value and reruns loadData. Rendering has three stages: a
 * spinner until features are ready, a notice when activation codes are switched off, and otherwise
 * the full page. The private composables below only receive values and callbacks; the bottom
 * button works only after the agreement box is ticked, and then pops the router.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.member

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.R
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.CommerceRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.model.MemberGoods
import cn.fenvavia.tiantiantingdu.data.model.SaleableRole
import cn.fenvavia.tiantiantingdu.ui.components.DetailTopBar
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

import coil.compose.AsyncImage

import kotlinx.coroutines.launch

/**
 * 👑 会员中心页面：
 * - 用户头像 + 昵称 + 剩余天数
 * - 角色 TAB + 套餐选择
 * - 底部协议同意 + "使用激活码开通"按钮
 *
 * 与后台的穿透机制：外层 TAB 选中某角色 → 内层自动加载该角色下属所有商品。
 */
@Composable
fun MemberScreen() {
    // The scope belongs to this composition, so refresh and tab-change loads launched here are
    // cancelled when the screen leaves composition. They are not cancelled when a branch inside it
    // is swapped out.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // These are delegated State reads, so any code that reads them later, such as calcRemaining,
    // sees the value current at that moment. It does not see a value captured when the lambda was
    // built.
    val userInfo by SessionManager.userInfo.collectAsState()
    val roles by SessionManager.roles.collectAsState()
    val appFeatures by SessionManager.appFeatures.collectAsState()

    // === 数据 ===
    var tabsList by remember { mutableStateOf<List<SaleableRole>>(emptyList()) }
    // An empty string means no role is selected. loadGoods treats it as "nothing to fetch", and a
    // role with a null guid is stored as empty.
    var selectedTabGuid by remember { mutableStateOf("") }
    var goodsList by remember { mutableStateOf<List<MemberGoods>>(emptyList()) }
    var remainingDays by remember { mutableStateOf(0) }

    // === UI 状态 ===
    var agreed by remember { mutableStateOf(false) }
    // This is a position in goodsList, not an id, so it is reset to 0 whenever a new list arrives.
    var selectedGoodsIndex by remember { mutableStateOf(0) }
    // While false, the whole page below the top bar is replaced by a spinner. This covers the
    // first load and every refresh.
    var appFeaturesReady by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }

    // 计算会员剩余天数
    fun calcRemaining(role: SaleableRole) {
        // The match is between the tab's code and the session roles' role field. With no match the
        // result is 0 days. Fractions are truncated: 12.9 becomes 12 and 0.5 becomes 0, so the
        // crown and the days text stay hidden.
        val info = roles.firstOrNull { it.role == role.code }
        remainingDays = (info?.remainingDays ?: 0.0).toInt()
    }

    // Callers must set selectedTabGuid before calling this, because it reads the value at call
    // time.
    suspend fun loadGoods() {
        if (selectedTabGuid.isEmpty()) return
        // A thrown error or a null result returns early. goodsList and selectedGoodsIndex then
        // keep whatever the previously selected tab loaded.
        val goods = runCatching { CommerceRepository.getMemberGoods(selectedTabGuid) }.getOrNull() ?: return
        goodsList = goods
        // The new list may be shorter than the old one, so the old index could point past its end.
        selectedGoodsIndex = 0
    }

    // 拉取所有数据
    suspend fun loadData() {
        // 1. 先拉取 app-features
        SessionManager.fetchAppFeatures()
        // This is set only after fetchAppFeatures returns, so appFeatures already holds fresh
        // flags when the gated branches below are evaluated.
        appFeaturesReady = true

        // 2. 拉取可售角色作为 TAB，默认选中第一个
        runCatching {
            // This local `roles` shadows the session `roles` only inside this block. calcRemaining
            // is declared in the outer scope and still reads the session roles.
            val roles = CommerceRepository.getSaleableRoles(true)
            tabsList = roles
            if (roles.isNotEmpty()) {
                // If getSaleableRoles throws, runCatching swallows it and tabsList stays empty.
                // selectedTabGuid then stays empty, and the loadGoods call below returns without
                // fetching.
                selectedTabGuid = roles.first().guid ?: ""
                calcRemaining(roles[0])
            }
        }
        // This runs after the tab step so that selectedTabGuid already holds the first role's
        // guid.
        loadGoods()
    }

    // === 初始化 ===
    LaunchedEffect(Unit) { loadData() }

    // The inner returns below exit MemberScreen itself, because Column is inline. In the spinner
    // and notice states, neither the refresh box nor the bottom action bar is composed.
    Column(
        Modifier.fillMaxSize().background(Color(0xFFF2F2F7))
    ) {
        // 顶部栏
        DetailTopBar(title = "会员", fontSize = 18)

        // 没有 app-features → 显示加载中
        if (!appFeaturesReady) {
            // During a refresh this spinner replaces the PullToRefreshBox entirely. The refresh
            // indicator disappears until loadData finishes.
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = Theme.primary)
            }
            return
        }

        // showActivationCode 控制是否显示
        if (!appFeatures.showActivationCode) {
            // This is reached only after the features have loaded. With showActivationCode false,
            // the user sees this notice and has no purchase button.
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = Color.Gray.copy(alpha = 0.4f)
                )
                Spacer(Modifier.height(8.dp))
                Text("功能调整中", color = Theme.textSecondary, fontSize = 14.sp)
            }
            return
        }

        // 可滚动的中间区域
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                coroutineScope.launch {
                    // The refresh coroutine runs in the screen scope rather than inside the box.
                    // Setting appFeaturesReady false removes the box from composition without
                    // cancelling this work.
                    refreshing = true
                    // Clearing every value first means stale tabs, goods or days from before the
                    // refresh cannot show while the new data loads.
                    appFeaturesReady = false
                    tabsList = emptyList()
                    selectedTabGuid = ""
                    goodsList = emptyList()
                    remainingDays = 0
                    selectedGoodsIndex = 0
                    // loadData selects the first tab again, so any tab the user had chosen before
                    // refreshing is not kept.
                    loadData()
                    // This line runs only after loadData has returned, which covers features,
                    // roles and goods in that order.
                    refreshing = false
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            // The content is made scrollable so that PullToRefreshBox receives the nested scroll
            // events it needs to detect a pull at the top.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {
            // 用户信息
            UserHeader(
                imageUrl = userInfo?.image_url_filepath,
                nickname = userInfo?.nickname ?: "未设置昵称",
                remainingDays = remainingDays
            )

            // 会员卡片区域（角色 TAB + 套餐列表）
            MemberCard(
                tabsList = tabsList,
                selectedTabGuid = selectedTabGuid,
                goodsList = goodsList,
                selectedGoodsIndex = selectedGoodsIndex,
                onTabClick = { role ->
                    selectedTabGuid = role.guid ?: ""
                    calcRemaining(role)
                    coroutineScope.launch { loadGoods() }
                },
                onGoodsClick = { index -> selectedGoodsIndex = index }
            )
          }
        }

        // 底部操作栏
        BottomActionBar(
            selected = agreed,
            onAgreeToggle = { agreed = !agreed },
            onOpenAgreement = {
                runCatching {
                    // runCatching swallows the failure when no installed app can handle the VIEW
                    // intent for the agreement page. Nothing is shown to the user in that case.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://member.example/useragreement?guid=dea25024-3d55-4142-97da-fea2a6aa83f8")))
                }
            },
            onPurchase = {
                if (agreed) Router.pop()
            }
        )
    }
}

/** 顶部用户信息：头像 + 昵称 + 剩余天数 */
@Composable
private fun UserHeader(imageUrl: String?, nickname: String, remainingDays: Int) {
    // This is a stateless header. Everything it shows comes from the parameters, and remainingDays
    // decides whether the membership extras appear.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 头像
        Box(contentAlignment = Alignment.TopStart) {
            // An empty URL is turned into null, so the fallback painter is used instead of a
            // failing request. The placeholder shows while loading, and error shows when loading
            // fails.
            AsyncImage(
                model = imageUrl?.takeIf { it.isNotEmpty() },
                contentDescription = null,
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .border(2.dp, Color.White, CircleShape),
                placeholder = painterResource(R.drawable.profile_default_avatar),
                error = painterResource(R.drawable.profile_default_avatar),
                fallback = painterResource(R.drawable.profile_default_avatar),
                contentScale = ContentScale.Crop
            )
            // 会员标识（有会员时显示皇冠）
            if (remainingDays > 0) {
                // The crown badge sits on the avatar's bottom-right corner. It appears only with
                // at least one whole day left after truncation in calcRemaining.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center
                ) {
                    Text("👑", fontSize = 10.sp)
                }
            }
        }

        // 昵称 + 剩余天数
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(nickname, color = Theme.textPrimary, fontSize = 18.sp)
            // This uses the same rule as the crown, so a user with 0 days sees only the nickname.
            if (remainingDays > 0) {
                Text(
                    "当前分类会员剩余：${remainingDays}天",
                    color = Color(0xFF7794AE),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/** 会员卡片：角色 TAB + 套餐列表 */
@Composable
private fun MemberCard(
    tabsList: List<SaleableRole>,
    selectedTabGuid: String,
    goodsList: List<MemberGoods>,
    selectedGoodsIndex: Int,
    onTabClick: (SaleableRole) -> Unit,
    onGoodsClick: (Int) -> Unit
) {
    // A header strip with rounded top corners is stacked on a body with rounded bottom corners, so
    // together they read as one card.
    Column(
        Modifier.padding(horizontal = 16.dp)
    ) {
        // 顶部标题条（渐变文字）
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Color(0xFF455664))
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the brand text take the leftover width, which pushes the crown and
            // the membership title to the right edge.
            Text(
                "天天听读",
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                style = TextStyle(brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFFD0E5FD), Color.White)
                ))
            )
            Text("👑 ", fontSize = 16.sp)
            Text(
                "随心学会员",
                fontWeight = FontWeight.Black,
                fontSize = 18.sp,
                style = TextStyle(brush = Brush.verticalGradient(
                    colors = listOf(Theme.primary, Color(0xFF99ACFF))
                ))
            )
        }

        // 中间内容区
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFFE1E6FF), Color.White)))
                .border(2.dp, Color.White, RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
                .padding(bottom = 16.dp)
        ) {
            // 角色 TAB（可横向滚动）
            if (tabsList.isNotEmpty()) {
                // With no roles the tab row is left out entirely. The goods row below still
                // renders, empty.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(start = 20.dp, end = 20.dp, top = 12.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // A tab is highlighted when its guid equals selectedTabGuid. A role whose guid
                    // is null never matches, and clicking it stores an empty guid, so no goods are
                    // fetched for it.
                    tabsList.forEach { role ->
                        val isSelected = selectedTabGuid == role.guid
                        // A null name renders as an empty tab. It takes up spacing but has no
                        // clickable text width.
                        Text(
                            text = role.name ?: "",
                            color = if (isSelected) Color(0xFF007AFF) else Theme.textPrimary,
                            fontSize = 16.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier
                                .clickable { onTabClick(role) }
                                .padding(vertical = 10.dp)
                        )
                    }
                }
            }

            // 套餐列表（可横向滚动）
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(13.dp)
            ) {
                // Selection is by index, which is why MemberScreen resets the index to 0 on every
                // reload.
                goodsList.forEachIndexed { index, goods ->
                    GoodsCard(
                        goods = goods,
                        isSelected = selectedGoodsIndex == index,
                        onClick = { onGoodsClick(index) }
                    )
                }
            }
        }
    }
}

/** 单个套餐卡片 */
@Composable
private fun GoodsCard(
    goods: MemberGoods,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The fixed size keeps every card the same regardless of name or description length. Long text
    // is cut with an ellipsis on a single line.
    Column(
        Modifier
            .width(104.dp)
            .height(133.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (isSelected) Color(0xFFF6F3FF) else Color.White)
            .border(1.dp, if (isSelected) Theme.primary else Color(0xFFA5BFD6), RoundedCornerShape(16.dp))
            .clickable { onClick() }
            .padding(top = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // 名称
        Text(
            goods.name ?: "",
            color = Theme.textPrimary,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // 现价
        Row(verticalAlignment = Alignment.Bottom) {
            Text("￥", color = Theme.textPrimary, fontSize = 11.sp)
            // A null price shows as 0. "%.0f" rounds to a whole number, so 29.9 shows as "30"
            // using the default locale's number format.
            Text(
                "%.0f".format(goods.price ?: 0.0),
                color = Theme.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // 原价（有的话）
        val originalPrice = goods.originalprice ?: 0.0
        // A null or zero original price hides the struck-through line. For example, 59.6 shows as
        // "60元".
        if (originalPrice > 0) {
            // Only the string in front of "元" is formatted, so the suffix follows the number
            // directly with no space.
            Text(
                "%.0f".format(originalPrice) + "元",
                color = Theme.textSecondary,
                fontSize = 11.sp,
                textDecoration = TextDecoration.LineThrough
            )
        }
        // 类型标签
        Text(
            goods.description ?: "",
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isSelected) Color(0xFFE1E6FF) else Color(0xFFEFEFF2))
                .border(1.dp, if (isSelected) Theme.primary else Color(0xFFA5BFD6))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            color = if (isSelected) Theme.primary else Theme.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/** 底部操作栏：协议勾选 + 开通按钮 */
@Composable
private fun BottomActionBar(
    selected: Boolean,
    onAgreeToggle: () -> Unit,
    onOpenAgreement: () -> Unit,
    onPurchase: () -> Unit
) {
    // navigationBarsPadding keeps the checkbox and button above the system navigation bar.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 协议勾选
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Only the icon toggles agreement; the text next to it does not. selected comes from
            // MemberScreen's agreed state, so the toggle is a full round trip through that state.
            Icon(
                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .clickable { onAgreeToggle() },
                tint = if (selected) Theme.primary else Color.Gray
            )
            Text("开通前请先阅读", color = Theme.textSecondary, fontSize = 12.sp)
            // Tapping the agreement title opens it through MemberScreen's callback. This does not
            // change the agreed state.
            Text(
                "《会员服务协议》",
                color = Color(0xFF1592FF),
                fontSize = 12.sp,
                modifier = Modifier.clickable { onOpenAgreement() }
            )
        }

        // 开通按钮
        Box(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(if (selected) Color(0xFF007AFF) else Color.Gray)
                .clickable(enabled = selected) { onPurchase() },
            contentAlignment = Alignment.Center
        ) {
            // The surrounding box is clickable only while selected is true. MemberScreen's
            // onPurchase checks agreed again before calling Router.pop().
            Text(
                "使用激活码开通",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
