/*
 * Switches between the login screen and the main tabbed interface according to the session's login
 * state, with the full-screen video, update dialog and toast hosts stacked above. RootView
 * collects SessionManager's login flow, crossfades on it and starts bootstrap whenever it becomes
 * true. MainTabView reads the selected tab from the shared AppState view model and the per-tab
 * route stacks from Router, and copies the selection into Router.activeTab. Every tab sits in a
 * TabHost that composes it lazily, keeps it once visited and places only the active one. A
 * non-empty stack on the current tab hides the tab bar and lowers the mini player.
 */
package cn.fenvavia.tiantiantingdu

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.AppState.Tab
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.core.update.AppUpdateManager
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.ui.NavigationHost
import cn.fenvavia.tiantiantingdu.ui.components.CustomTabBar
import cn.fenvavia.tiantiantingdu.ui.components.FullScreenVideoOverlayHost
import cn.fenvavia.tiantiantingdu.ui.components.MiniPlayerView
import cn.fenvavia.tiantiantingdu.ui.components.ToastHost
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.components.UpdateDialogHost
import cn.fenvavia.tiantiantingdu.ui.screens.bookshelf.BookshelfScreen
import cn.fenvavia.tiantiantingdu.ui.screens.profile.ProfileScreen
import cn.fenvavia.tiantiantingdu.ui.screens.read.ReadScreen
import cn.fenvavia.tiantiantingdu.ui.screens.shop.ShopScreen
import cn.fenvavia.tiantiantingdu.ui.screens.vocabulary.VocabularyScreen
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * 根视图：
 *   - 未登录 → LoginScreen
 *   - 已登录 → MainTabView（底部自定义 TabBar + 5 个 Tab + 全局 MiniPlayer）
 *
 * 全屏 overlay 在最顶层：
 *   - FullScreenVideoHost —— 全屏播放器
 *   - UpdateDialogHost —— 版本升级弹窗
 *   - ToastHost —— 全局提示
 */
@Composable
fun RootView() {
    // This one value drives both the Crossfade target and the bootstrap effect below.
    val isLoggedIn by SessionManager.isLoggedIn.collectAsState()
    val toastState by ToastManager.state.collectAsState()

    // 登录态变化且已登录时触发 bootstrap
    LaunchedEffect(isLoggedIn) {
        // Because the effect is keyed on isLoggedIn, a running bootstrap coroutine is cancelled if
        // the login state flips before it finishes.
        if (isLoggedIn) SessionManager.bootstrap()
    }

    // 启动时检查一次升级
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time RootView enters composition, not on
        // recomposition.
        AppUpdateManager.checkOnLaunch()
    }

    // Later children of a Box draw on top, so the overlays declared after the Crossfade cover both
    // the login screen and the tab view.
    Box(Modifier.fillMaxSize()) {
        Crossfade(
            targetState = isLoggedIn,
            animationSpec = tween(300),
            label = "auth",
        ) { loggedIn ->
            if (!loggedIn) {
                cn.fenvavia.tiantiantingdu.ui.screens.login.LoginScreen()
            } else {
                MainTabView()
            }
        }

        // 全屏 overlay 层
        FullScreenVideoOverlayHost()
        UpdateDialogHost()
        // Declared last, so toasts draw above the video overlay and the update dialog.
        ToastHost(toastState)
    }
}

@Composable
fun MainTabView(state: AppState = viewModel()) {
    // The default viewModel() is scoped to the nearest ViewModelStoreOwner, so the same AppState
    // instance is handed to every screen that takes state.
    val selected by state.selectedTab.collectAsState()
    val pathsByTab by Router.paths.collectAsState()

    // 切 Tab 时同步 active container
    LaunchedEffect(selected) { Router.activeTab = selected }

    // 当前 Tab 栈非空时隐藏自定义 TabBar
    val currentStack = pathsByTab[selected] ?: emptyList()
    // Example: with no pushed routes on the selected tab the stack is empty and the bar shows;
    // after one push its size is 1 and the bar hides.
    val hideTabBar = currentStack.isNotEmpty()

    Box(
        Modifier
            .fillMaxSize()
            .background(Theme.background)
    ) {
        // Each TabHost fills the whole Box, and only the one whose flag is true gets placed, so
        // the tabs never overlap visually.
        TabHost(selected == Tab.Read) {
            NavigationHost(Tab.Read) {
                ReadScreen(state = state)
            }
        }
        TabHost(selected == Tab.Bookshelf) {
            NavigationHost(Tab.Bookshelf) {
                BookshelfScreen(state = state)
            }
        }
        TabHost(selected == Tab.Shop) {
            ShopScreen()
        }
        TabHost(selected == Tab.Vocabulary) {
            NavigationHost(Tab.Vocabulary) {
                // The screen stays composed while hidden, so it receives the active flag to tell
                // whether it is the visible tab.
                VocabularyScreen(isActive = selected == Tab.Vocabulary)
            }
        }
        TabHost(selected == Tab.Profile) {
            NavigationHost(Tab.Profile) {
                ProfileScreen(
                    state = state,
                    isActive = selected == Tab.Profile,
                )
            }
        }

        MiniPlayerView(
            Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(
                    end = 12.dp,
                    bottom = if (hideTabBar) 28.dp else 80.dp,
                )
        )

        // 底部 TabBar — 当前 Tab 栈非空时隐藏
        AnimatedVisibility(
            visible = !hideTabBar,
            enter = slideInVertically(initialOffsetY = { it }, animationSpec = tween(200)),
            exit = slideOutVertically(targetOffsetY = { it }, animationSpec = tween(200)),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 8.dp),
        ) {
            CustomTabBar(
                selectedTab = selected,
                onSelect = { state.selectTab(it) },
            )
        }
    }
}

/**
 * 自定义 Tab 容器 —— 仅在 active 时放置内容（未放置则不绘制、不接收触摸），并保留访问过的 Tab。
 * 未访问过的 Tab 不组合（保持懒加载）；访问后**一直留在组合树里**，
 * 切回时状态直接保留，无需重建。
 */
@Composable
private fun TabHost(
    active: Boolean,
    content: @Composable () -> Unit,
) {
    // Remembered per TabHost call site, and never reset to false, so a visited tab's content stays
    // composed for as long as MainTabView does.
    var hasBeenActive by remember { mutableStateOf(false) }
    if (active && !hasBeenActive) hasBeenActive = true
    Box(
        Modifier
            .fillMaxSize()
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                // Inactive content is still measured on every pass; only its placement is skipped,
                // which stops it drawing and receiving touches.
                layout(placeable.width, placeable.height) {
                    if (active) placeable.place(0, 0)
                }
            }
    ) {
        // Until the tab is first selected nothing is composed here, so an unvisited tab costs no
        // composition work.
        if (hasBeenActive) content()
    }
}
