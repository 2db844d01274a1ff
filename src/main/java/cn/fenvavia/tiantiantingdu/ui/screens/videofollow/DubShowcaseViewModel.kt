/*
 * Keeps a paged list of showcase works for one time filter and publishes it as a read-only
 * StateFlow. changeTimeFilter and loadFirst restart from page 1, and loadMore asks for the next
 * page; all three go through load, whose isLoading flag lets only one request run at a time. A
 * successful reply moves the page forward and sets noMore once a short page comes back. toggleLike
 * patches one item's like fields from the server reply.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A reply with fewer items than this is taken as the last page.
 */
private const val PAGE_SIZE = 20

/**
 * 配音秀 ViewModel
 */
class DubShowcaseViewModel : ViewModel() {

    data class State(
        val timeFilter: String = "today",
        val list: List<ShowcaseWork> = emptyList(),
        val isLoading: Boolean = false,
        val page: Int = 1,
        val noMore: Boolean = false,
        val total: Int = 0,
        val loadedOnce: Boolean = false,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var loadJob: Job? = null

    fun changeTimeFilter(f: String) {
        if (_state.value.timeFilter == f) return
        // Cancelling stops a late reply for the old filter from being merged, and clearing
        // isLoading lets the guard in load pass for the new first page.
        loadJob?.cancel()
        _state.value = _state.value.copy(
            timeFilter = f, page = 1, noMore = false, list = emptyList(), total = 0, isLoading = false,
        )
        loadFirst()
    }

    fun loadFirst() {
        _state.value = _state.value.copy(page = 1, noMore = false)
        load(true)
    }

    fun loadMore() {
        val s = _state.value
        if (s.isLoading || s.noMore) return
        load(false)
    }

    private fun load(reset: Boolean) {
        val s = _state.value
        // A call made while a request is running is dropped, not queued.
        if (s.isLoading) return
        _state.value = s.copy(isLoading = true)
        loadJob = viewModelScope.launch {
            runCatching {
                // The filter and page come from the snapshot taken before launch.
                FollowReadApi.showcaseList(s.timeFilter, s.page, PAGE_SIZE)
            }.onSuccess { resp ->
                if (!isActive) return@launch
                val newList = resp.list ?: emptyList()
                // With 20 items loaded on page 2, 20 more make 40, and page becomes 3.
                val merged = if (reset) newList else _state.value.list + newList
                _state.value = _state.value.copy(
                    list = merged,
                    isLoading = false,
                    page = _state.value.page + 1,
                    noMore = newList.size < PAGE_SIZE,
                    total = resp.total ?: merged.size,
                    loadedOnce = true,
                )
            }.onFailure {
                if (!isActive) return@launch
                // On failure page is not changed, so loadMore asks for the same page again.
                _state.value = _state.value.copy(isLoading = false, loadedOnce = true)
            }
        }
    }

    fun toggleLike(guid: String) {
        viewModelScope.launch {
            runCatching { FollowReadApi.toggleLike(guid) }.onSuccess { resp ->
                if (resp == null) return@onSuccess
                val updated = _state.value.list.map { w ->
                    if (w.guid == guid) {
                        w.copy(
                            is_liked = resp.is_liked ?: !w.is_liked,
                            like_count = resp.like_count ?: w.like_count,
                        )
                    } else w
                }
                _state.value = _state.value.copy(list = updated)
            }.onFailure {
                ToastManager.show("操作失败")
            }
        }
    }
}
