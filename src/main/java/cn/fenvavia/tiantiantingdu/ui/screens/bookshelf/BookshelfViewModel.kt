/*
 * Holds the bookshelf screen's state as StateFlows: the fetched book list, a loading flag, a
 * management-mode flag and the set of selected book guids. loadBooks posts a request and replaces
 * the list with the response items. The selection methods edit the guid set. deleteSelected sends
 * the selected guids to the server and, on success, removes those books locally and leaves
 * management mode. Books with a null guid can never enter the selection.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookshelf

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.data.model.BookItemModel
import cn.fenvavia.tiantiantingdu.data.model.BookPagedResponse
import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.data.net.ApiException
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BookshelfViewModel : ViewModel() {

    private val _bookList = MutableStateFlow<List<BookItemModel>>(emptyList())
    val bookList: StateFlow<List<BookItemModel>> = _bookList.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isManaging = MutableStateFlow(false)
    val isManaging: StateFlow<Boolean> = _isManaging.asStateFlow()

    private val _selectedGuids = MutableStateFlow<Set<String>>(emptySet())
    val selectedGuids: StateFlow<Set<String>> = _selectedGuids.asStateFlow()

    /** 当前是否全选（计算属性） */
    val isAllSelected: Boolean
        get() = _bookList.value.any { it.guid != null } &&
                _bookList.value.all {
                    (it.guid ?: return@all true).let { guid ->
                        _selectedGuids.value.contains(guid)
                    }
                }

    fun loadBooks() {
        viewModelScope.launch {
            _isLoading.value = true
            runCatching {
                val body = mapOf("item" to mapOf("e_book_shelf_type" to 1))
                val type = object : TypeToken<BookPagedResponse>() {}.type
                // A TypeToken carries the full type to the generic post; if the response has no
                // data or items, the list becomes empty instead of keeping the old one.
                ApiClient.post<BookPagedResponse>("/book/GetBookShelfPages", body, type)
            }.onSuccess { result ->
                _bookList.value = result.data?.items ?: emptyList()
            }.onFailure { e ->
                println("[Bookshelf] 加载失败: $e")
            }
            // Failures are caught by runCatching, so this reset runs after both success and
            // failure.
            _isLoading.value = false
        }
    }

    fun toggleManaging() {
        _isManaging.value = !_isManaging.value
        // Leaving management through the toggle clears the selection, so re-entering starts with
        // nothing selected.
        if (!_isManaging.value) {
            _selectedGuids.value = emptySet()
        }
    }

    fun exitManaging() {
        // The guard makes this a no-op when not managing, so repeated calls do not emit redundant
        // updates.
        if (_isManaging.value) {
            _isManaging.value = false
            _selectedGuids.value = emptySet()
        }
    }

    fun toggleSelect(book: BookItemModel) {
        val guid = book.guid ?: return
        // A fresh set is built and reassigned because StateFlow emits only when the new value
        // differs from the old one.
        val current = _selectedGuids.value.toMutableSet()
        if (current.contains(guid)) current.remove(guid) else current.add(guid)
        _selectedGuids.value = current
    }

    fun toggleSelectAll() {
        // With guids a and b plus one null-guid book, selection {a, b} counts as all selected, so
        // a tap clears it; otherwise a tap sets it to {a, b}.
        if (isAllSelected) {
            _selectedGuids.value = emptySet()
        } else {
            _selectedGuids.value = _bookList.value.mapNotNull { it.guid }.toSet()
        }
    }

    fun deleteSelected() {
        // The set is read before launching, so selection changes made while the request is running
        // do not change which books get removed.
        val toDelete = _selectedGuids.value
        if (toDelete.isEmpty()) return

        viewModelScope.launch {
            runCatching {
                val body = mapOf("del_bookshelf_list" to toDelete.toList())
                val type = object : TypeToken<EmptyResponse>() {}.type
                ApiClient.post<EmptyResponse>("/book/DelToBookShelf", body, type)
            }.onSuccess {
                _bookList.value = _bookList.value.filter { item ->
                    (item.guid ?: "") !in toDelete
                }
                _selectedGuids.value = emptySet()
                _isManaging.value = false
                ToastManager.success("删除成功")
            }.onFailure { e ->
                val msg = (e as? ApiException)?.message ?: "删除失败，请稍后重试"
                ToastManager.error(msg)
                println("[Bookshelf] 删除失败: $e")
            }
        }
    }
}
