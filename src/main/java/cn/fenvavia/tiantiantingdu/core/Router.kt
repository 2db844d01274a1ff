package cn.fenvavia.tiantiantingdu.core

import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 应用级导航状态:每个 Tab 一份独立栈(首页 / 书架 / 商城 / 生词本 / 我的)。
 *
 * To push/pop a detail screen, call [push] / [pop]; they act on [activeTab] only.
 *
 * 切换 tab 不会清空目标 tab 的栈(每个 Tab 一个独立 push 链).
 * [resetAll] 一次性清空所有 tab 栈.
 */
object Router {
    /** 每个 Tab 一份导航栈. */
    private val _paths = MutableStateFlow<Map<AppState.Tab, List<AppDestination>>>(
        mapOf(
            AppState.Tab.Read to emptyList(),
            AppState.Tab.Bookshelf to emptyList(),
            AppState.Tab.Shop to emptyList(),
            AppState.Tab.Vocabulary to emptyList(),
            AppState.Tab.Profile to emptyList(),
        )
    )
    val paths: StateFlow<Map<AppState.Tab, List<AppDestination>>> = _paths.asStateFlow()

    /** 当前激活 tab (push/pop 只操作此 tab). */
    @Volatile var activeTab: AppState.Tab = AppState.Tab.Read

    /** 在当前激活 tab 栈顶压入一个 destination. */
    fun push(destination: AppDestination) {
        // Pushes land on whichever tab activeTab names at call time, so the active tab must be set
        // before pushing.
        update(activeTab) { it + destination }
        FeedbackLogger.addBreadcrumb("nav", "push:${destination::class.java.simpleName}")
    }

    /** 弹出当前激活 tab 栈顶. 栈为空时为 no-op. */
    fun pop() {
        // Popping an empty stack leaves it unchanged, though the breadcrumb is still logged.
        update(activeTab) { stack -> if (stack.isNotEmpty()) stack.dropLast(1) else stack }
        FeedbackLogger.addBreadcrumb("nav", "pop")
    }

    /** 清空**当前激活 tab** 栈. */
    fun popToRoot() {
        update(activeTab) { emptyList() }
    }

    /** 清空指定 tab 栈. */
    fun popToRoot(tab: AppState.Tab) {
        update(tab) { emptyList() }
    }

    /** 取某 tab 的当前栈. */
    fun stackFor(tab: AppState.Tab): List<AppDestination> =
        _paths.value[tab] ?: emptyList()

    /** 重置所有 tab 栈. */
    fun resetAll() {
        // Every tab key is kept and mapped to an empty list, so stackFor still finds each tab.
        _paths.value = _paths.value.mapValues { emptyList() }
    }

    private fun update(
        tab: AppState.Tab,
        transform: (List<AppDestination>) -> List<AppDestination>,
    ) {
        // Builds a new map rather than mutating the current one. StateFlow only emits when the new
        // value differs by equals, and an in-place edit would leave old and new equal.
        val current = _paths.value
        val stack = current[tab] ?: emptyList()
        val next = transform(stack)
        val newMap = current.toMutableMap()
        newMap[tab] = next
        _paths.value = newMap
    }
}
