/*
 * Renders one showcase work row, turning its clicks into writes on caller-owned state: edit mode,
 * pending delete guid and pending appeal work.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork

@Composable
fun LazyItemScope.WorkListItemContent(
    index: Int,
    items: List<*>,
    isEditMode: MutableState<Boolean>,
    pendingDeleteGuid: MutableState<String?>,
    pendingAppealWork: MutableState<ShowcaseWork?>
) {
    // Throws ClassCastException if the element at index is not a ShowcaseWork.
    val work = items[index] as ShowcaseWork
    val editMode = isEditMode.value
    // Keyed on work, so these callbacks are rebuilt when the row's item changes.
    val onToggleEdit = remember(work) { { isEditMode.value = !isEditMode.value } }
    val onDeleteClick = remember(work) { { pendingDeleteGuid.value = work.guid } }
    val onAppealClick = remember(work) { { pendingAppealWork.value = work } }
    WorkItem(
        item = work,
        isEditMode = editMode,
        onToggleEdit = onToggleEdit,
        onDeleteClick = onDeleteClick,
        onAppealClick = onAppealClick
    )
}
