/*
 * Holds the reading screen's tab state: the selected top-level tab, a remembered secondary index
 * per tab, and a book type tree fetched from BookRepository. A top-level tab is visible when it
 * needs no role, the session holds its role, or the loaded tree has a type matching its name; its
 * secondary tabs are that type's children that have a guid. refreshBookTypes binds the loaded tree
 * to the session token and entitlements revision read at its start, clearing data from another
 * session and discarding results if either value changes mid-fetch. Every selection bumps a tick
 * counter, and normalizeSecondaryIndexes and ensureCurrentTabVisible pull selections back into
 * range after the tree changes.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.data.BookRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.model.BookCategoryModel
import cn.fenvavia.tiantiantingdu.data.model.BookTypeModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 阅读页 ViewModel。
 * 维护一级 tab 选择、二级 tab 索引以及根据 SessionManager.roles 过滤可见 tab。
 */
class ReadViewModel : ViewModel() {
    enum class TabType(val raw: String) {
        Recommend("recommend"),
        ListenRead("listen-read"),
        Animation("animation"),
        Word("word"),
        Course("course"),
        Gift("gift")
    }

    data class ReadTab(val type: TabType, val title: String, val iconRes: String?, val requireRole: String?)

    private val _currentTabType = MutableStateFlow(TabType.Recommend)
    val currentTabType: StateFlow<TabType> = _currentTabType.asStateFlow()

    private val _bookTypes = MutableStateFlow<List<BookTypeModel>>(emptyList())
    val bookTypes: StateFlow<List<BookTypeModel>> = _bookTypes.asStateFlow()

    private val _secondaryIndexMap = MutableStateFlow<Map<TabType, Int>>(emptyMap())
    val secondaryIndexMap: StateFlow<Map<TabType, Int>> = _secondaryIndexMap.asStateFlow()
    private val bookTypesRefreshMutex = Mutex()
    /**
     * Token and entitlements revision of the session that the current _bookTypes belong to;
     * compared at the start of each refresh.
     */
    private var bookTypesOwnerToken: String? = null
    private var bookTypesOwnerEntitlementsRevision: Long? = null

    // 每次选择一级或二级 tab 时递增
    private val _tabSelectionTick = MutableStateFlow(0L)
    /**
     * Increments even when the same tab is picked again, so observers can react to repeated taps.
     */
    val tabSelectionTick: StateFlow<Long> = _tabSelectionTick.asStateFlow()

    // 描述所有一级 tab
    private val allTabs: List<ReadTab> = listOf(
        ReadTab(TabType.Recommend, "推荐", null, null),
        ReadTab(TabType.ListenRead, "听读", "tab_listen", "listenRead"),
        ReadTab(TabType.Animation, "动画", "tab_animation", "animation"),
        ReadTab(TabType.Word, "单词", "tab_word", "word"),
        ReadTab(TabType.Course, "课程", "tab_course", "course"),
        ReadTab(TabType.Gift, "赠送", "tab_gift", "gift")
    )

    // 计算可见 tab
    fun visibleTabs(): List<ReadTab> {
        // Entries whose role is null are dropped.
        val roles = SessionManager.roles.value.mapNotNull { it.role }.toSet()
        // For example, Gift stays visible without the "gift" role once a type named "赠送" has been
        // loaded; Recommend has no role requirement, so it is always included.
        return allTabs.filter { tab ->
            tab.requireRole == null || roles.contains(tab.requireRole) || typeData(tab.type) != null
        }
    }

    fun setTab(type: TabType) {
        _currentTabType.value = type
        _tabSelectionTick.value = _tabSelectionTick.value + 1L
    }

    /**
     * The stored index is not range-checked here; normalizedSecondaryIndex clamps it when read.
     */
    fun setSecondaryIndex(type: TabType, index: Int) {
        val map = _secondaryIndexMap.value.toMutableMap()
        map[type] = index
        _secondaryIndexMap.value = map
        _tabSelectionTick.value = _tabSelectionTick.value + 1L
    }

    fun currentSecondaryIndex(): Int = normalizedSecondaryIndex(_currentTabType.value)

    // 一级 tab 对应的图书类型名称，按名称在 bookTypes 中匹配。
    private val nameMap: Map<TabType, String> = mapOf(
        TabType.ListenRead to "听读",
        TabType.Animation to "动画趣配音",
        TabType.Word to "单词",
        TabType.Course to "课程",
        TabType.Gift to "赠送"
    )

    /**
     * Recommend has no entry in nameMap, so it always yields null; names must match exactly, and
     * the first match wins on duplicates.
     */
    fun typeData(type: TabType): BookTypeModel? {
        val name = nameMap[type] ?: return null
        return _bookTypes.value.firstOrNull { it.name == name }
    }

    fun secondaryTabs(type: TabType): List<BookCategoryModel> {
        val data = typeData(type) ?: return emptyList()
        // Children with a null or empty guid are dropped, so secondary indexes count only the
        // remaining entries.
        return data.children.orEmpty().filter { !it.guid.isNullOrEmpty() }
    }

    fun currentSecondaryTabs(): List<BookCategoryModel> = secondaryTabs(_currentTabType.value)

    fun normalizedSecondaryIndex(type: TabType): Int {
        val tabs = secondaryTabs(type)
        if (tabs.isEmpty()) return 0
        // A missing entry counts as 0; a stored 5 with 3 tabs reads as 2.
        return (_secondaryIndexMap.value[type] ?: 0).coerceIn(0, tabs.size - 1)
    }

    fun normalizeSecondaryIndexes() {
        val map = _secondaryIndexMap.value
        if (map.isEmpty()) return
        val adjusted = map.toMutableMap()
        var changed = false
        for ((type, index) in map) {
            val count = secondaryTabs(type).size
            if (count == 0) continue
            // Unlike normalizedSecondaryIndex, this resets rather than clamps, so a stored 5 with
            // 3 tabs becomes 0; types with no tabs keep their value.
            if (index > count - 1 || index < 0) {
                adjusted[type] = 0
                changed = true
            }
        }
        if (changed) {
            _secondaryIndexMap.value = adjusted
        }
    }

    fun showSecondaryTabs(): Boolean {
        if (currentSecondaryTabs().isEmpty()) return false
        val now = _currentTabType.value
        // Recommend and Word never show the secondary row, even if their type has children.
        return now != TabType.Recommend && now != TabType.Word
    }

    /** 拉取一次图书类型树。 */
    fun loadBookTypes() {
        viewModelScope.launch {
            refreshBookTypes()
        }
    }

    suspend fun refreshBookTypes(): Boolean {
        // The mutex runs refreshes one at a time, so the owner fields and the clear and set steps
        // of two calls cannot interleave.
        return bookTypesRefreshMutex.withLock {
            val ownerToken = SessionManager.currentToken()
            val ownerEntitlementsRevision = SessionManager.entitlementsRevision.value
            if (
                bookTypesOwnerToken != ownerToken ||
                bookTypesOwnerEntitlementsRevision != ownerEntitlementsRevision
            ) {
                // Clears immediately so types loaded for another session are not shown while the
                // new fetch runs.
                _bookTypes.value = emptyList()
                bookTypesOwnerToken = ownerToken
                bookTypesOwnerEntitlementsRevision = ownerEntitlementsRevision
            }
            try {
                val remoteTypes = BookRepository.getBookTypes()
                // If the token or revision changed during the fetch, the result belongs to the old
                // session and is dropped without writing.
                if (
                    ownerToken != SessionManager.currentToken() ||
                    ownerEntitlementsRevision != SessionManager.entitlementsRevision.value
                ) {
                    return@withLock false
                }
                if (remoteTypes != _bookTypes.value) {
                    _bookTypes.value = remoteTypes
                }
                true
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // On failure the list is cleared only while the same session is current, so a
                // newer session's data is left alone.
                if (
                    ownerToken == SessionManager.currentToken() &&
                    ownerEntitlementsRevision == SessionManager.entitlementsRevision.value
                ) {
                    _bookTypes.value = emptyList()
                }
                false
            }
        }
    }

    fun ensureCurrentTabVisible() {
        val visible = visibleTabs()
        if (visible.isEmpty()) return
        if (visible.any { it.type == _currentTabType.value }) return
        // Recommend is first in allTabs and needs no role, so this falls back to it.
        _currentTabType.value = visible.firstOrNull()?.type ?: TabType.Recommend
    }
}
