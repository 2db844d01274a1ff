/*
 * Draws one category chip as a lazy list item. The item at the index is cast to BookCategoryModel
 * and its name is shown inside a pill-shaped box. Only the chip whose index equals selectedIndex
 * gets the blue background and white text, and the others use the theme colors. A click calls
 * onSelect with this chip's index through a remembered SecondaryTabBarSelect.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.data.model.BookCategoryModel
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import kotlin.jvm.internal.Lambda

class SecondaryTabBarItem(
    private val items: List<*>,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a BookCategoryModel.
        val category = items[index] as BookCategoryModel
        val selected = index == selectedIndex
        // Keyed on onSelect and index, so the same handler is reused across recompositions until
        // either of them changes.
        val onClick = remember(onSelect, index) { SecondaryTabBarSelect(onSelect, index) }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(if (selected) Color(0xFF2E7BFF) else Theme.fieldBackground)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 6.dp)
        ) {
            // A null category name shows as empty text.
            Text(
                text = category.name.orEmpty(),
                fontSize = 14.sp,
                color = if (selected) Color.White else Theme.textPrimary,
            )
        }
    }
}
