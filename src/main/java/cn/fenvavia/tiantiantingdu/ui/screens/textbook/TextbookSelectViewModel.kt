/*
 * Fetches a grade → category → book tree from the server once, then exposes it as three lists
 * whose contents follow the selected grade and category indexes. loadTree stores the tree, then
 * either restores the position of the book held in StudyBookStore or falls back to the first
 * grade. switchGrade resets the category index to 0 and refills the book list, while
 * switchCategory only replaces the book list. addToStudy posts the chosen book and passes a
 * generation number to StudyBookStore, so a slower, older request does not override a newer one.
 * All state lives in MutableStateFlows that are exposed read-only.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.textbook

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.data.StudyBookFullResponse
import cn.fenvavia.tiantiantingdu.data.StudyBookSelectionIdentity
import cn.fenvavia.tiantiantingdu.data.StudyBookStore
import cn.fenvavia.tiantiantingdu.data.firstNonBlankStudyBookValue
import cn.fenvavia.tiantiantingdu.data.isSameStudyBook
import cn.fenvavia.tiantiantingdu.data.studyBookIdentityRequest
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 选课本 ViewModel （纯数据层，不引用 UI 类型）
 */
class TextbookSelectViewModel : ViewModel() {

    /**
     * Holds the full tree so restoreCurrentStudyBookSelection can search it; loadTree sets it
     * together with gradeTabList to the same list.
     */
    private val _treeData = MutableStateFlow<List<TextbookGradeNode>>(emptyList())

    private val _gradeTabList = MutableStateFlow<List<TextbookGradeNode>>(emptyList())
    val gradeTabList: StateFlow<List<TextbookGradeNode>> = _gradeTabList.asStateFlow()

    private val _currentCategoryList = MutableStateFlow<List<TextbookCategoryNode>>(emptyList())
    val currentCategoryList: StateFlow<List<TextbookCategoryNode>> = _currentCategoryList.asStateFlow()

    private val _currentTextbookList = MutableStateFlow<List<TextbookBook>>(emptyList())
    val currentTextbookList: StateFlow<List<TextbookBook>> = _currentTextbookList.asStateFlow()

    private val _selectedGradeIndex = MutableStateFlow(0)
    val selectedGradeIndex: StateFlow<Int> = _selectedGradeIndex.asStateFlow()

    private val _selectedCategoryIndex = MutableStateFlow(0)
    val selectedCategoryIndex: StateFlow<Int> = _selectedCategoryIndex.asStateFlow()

    /**
     * Starts true so the screen shows loading before loadTree finishes; loadTree sets it to false
     * on both success and failure.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun loadTree() {
        viewModelScope.launch {
            // runCatching turns network and parsing exceptions into a failed result, so a failed
            // request only ends loading and leaves the lists empty.
            val result = runCatching {
                val body = mapOf(
                    "item" to mapOf(
                        "fk_book_category__guid" to "00000000-0000-0000-0000-000000000002"
                    )
                )
                ApiClient.post<List<TextbookGradeNode>>("/book_category/GetTree", body, object : TypeToken<List<TextbookGradeNode>>() {}.type)
            }
            if (result.isSuccess) {
                // A successful call with null data is treated as an empty tree.
                val tree = result.getOrNull()?.data ?: emptyList()
                _treeData.value = tree
                _gradeTabList.value = tree
                _isLoading.value = false
                // Restoring is tried first, and the first grade is used only when the current book
                // is not in the tree. For example, a stored book at grade 2, category 1 selects
                // those indexes instead of 0 and 0. An empty tree skips both, leaving the indexes
                // at 0 and the lists empty.
                if (tree.isNotEmpty() && !restoreCurrentStudyBookSelection()) {
                    switchGrade(0)
                }
            } else {
                _isLoading.value = false
            }
        }
    }

    /**
     * Searches grades, then categories, then books in order and returns the first match. Returns
     * null when no book is stored or nothing matches; grades or categories with null children or
     * books are skipped.
     */
    private fun locateCurrentStudyBook(tree: List<TextbookGradeNode>): Pair<Int, Int>? {
        val current = StudyBookStore.bookInfo.value ?: return null
        tree.forEachIndexed { gradeIndex, grade ->
            grade.children?.forEachIndexed { categoryIndex, category ->
                category.books?.forEach { book ->
                    if (isSameStudyBook(
                            selectedId = current.id,
                            selectedGuid = current.guid,
                            rawId = book.id,
                            rawGuid = book.guid
                        )
                    ) {
                        return gradeIndex to categoryIndex
                    }
                }
            }
        }
        return null
    }

    fun restoreCurrentStudyBookSelection(): Boolean {
        // Depends on _treeData already being filled by loadTree; before that the tree is empty and
        // this returns false.
        val location = locateCurrentStudyBook(_treeData.value) ?: return false
        // The order matters: switchGrade replaces the category list and resets its index to 0, so
        // switchCategory must run afterwards to index into the new list.
        switchGrade(location.first)
        switchCategory(location.second)
        return true
    }

    /** 切换大类 Tab（一级分组）且自动选中第一个小类（二级分组）*/
    fun switchGrade(index: Int) {
        // An index at or past the end of the list is ignored, and the current selection stays as
        // it is.
        if (index >= _gradeTabList.value.size) return
        _selectedGradeIndex.value = index
        val grade = _gradeTabList.value[index]
        _currentCategoryList.value = grade.children ?: emptyList()
        _selectedCategoryIndex.value = 0
        // A grade with no categories clears the book list, so books from the previous grade do not
        // stay on screen.
        _currentCategoryList.value.firstOrNull()?.let { loadTextbooks(it) } ?: run {
            _currentTextbookList.value = emptyList()
        }
    }

    /** 切换侧边栏小类 Tab */
    fun switchCategory(index: Int) {
        if (index >= _currentCategoryList.value.size) return
        _selectedCategoryIndex.value = index
        val category = _currentCategoryList.value[index]
        loadTextbooks(category)
    }

    /** 加载教材列表 */
    private fun loadTextbooks(category: TextbookCategoryNode) {
        _currentTextbookList.value = category.books ?: emptyList()
    }

    /**
     * 构建封面图片 URL
     * - 空 URL 或占位图路径返回空字符串（UI 层渲染占位图标）
     * - 阿里云 OSS 图片优化参数（宽280、高380、WebP格式）
     */
    fun buildCoverUrl(url: String?): String {
        if (url.isNullOrEmpty() || url.startsWith("/static/")) {
            return ""
        }
        // Uses & when the URL already has a query string, otherwise ?. For example, a.jpg?v=1
        // becomes a.jpg?v=1&x-oss-process=….
        val sep = if (url.contains("?")) "&" else "?"
        return "$url${sep}x-oss-process=image/resize,m_fill,w_280,h_380,limit_0/quality,q_80/format,webp"
    }

    /** 判断是否为当前正在学习的教材（ID + GUID 双路匹配）*/
    fun isCurrentStudyBook(book: TextbookBook): Boolean {
        val current = StudyBookStore.bookInfo.value ?: return false
        return isSameStudyBook(
            selectedId = current.id,
            selectedGuid = current.guid,
            rawId = book.id,
            rawGuid = book.guid
        )
    }

    /**
     * 选择教材后尝试更新学习本 ID（仅在服务器明确成功后才写入本地缓存）
     *
     * 请求后端 /study_record/UpdateSelBook 接口，传递教材 ID + GUID 双标识。
     *
     * @param onResult 成功时回调学习本名称，失败时 successStudyBook 为空
     */
    fun addToStudy(
        book: TextbookBook,
        onResult: (successStudyBook: String, success: Boolean) -> Unit
    ) {
        // The generation is taken before the coroutine starts, so it is fixed at call time; a
        // later addToStudy call makes this request stale.
        val requestGeneration = StudyBookStore.beginSelectionRequest()
        viewModelScope.launch {
            val result = runCatching {
                // A null book id is sent as 0, both here and in the stored identity below.
                val body = studyBookIdentityRequest(
                    selectedId = book.id ?: 0,
                    selectedGuid = book.guid
                )
                ApiClient.post<StudyBookFullResponse>("/study_record/UpdateSelBook", body, object : TypeToken<StudyBookFullResponse>() {}.type)
            }
            val data = result.getOrNull()?.data
            if (data == null) {
                // A stale request that fails reports nothing, so its failure cannot replace the
                // outcome of a newer selection.
                if (!StudyBookStore.isLatestSelectionRequest(requestGeneration)) return@launch
                onResult("", false)
                return@launch
            }
            val selectedIdentity = StudyBookSelectionIdentity(
                id = book.id ?: 0,
                guid = book.guid,
                title = firstNonBlankStudyBookValue(book.title, book.name),
                coverUrl = book.cover_url_filepath
            )
            // When setFromUpdateResponse returns false, the coroutine ends without calling
            // onResult, so callers get no callback in that case.
            if (!StudyBookStore.setFromUpdateResponse(data, selectedIdentity, requestGeneration)) {
                return@launch
            }
            // The name prefers the stored title after the update, then the book's title, then its
            // name; if none gives a value, onResult receives an empty string.
            val name = firstNonBlankStudyBookValue(
                StudyBookStore.bookInfo.value?.title,
                book.title,
                book.name
            )
            onResult(name ?: "", true)
        }
    }
}
