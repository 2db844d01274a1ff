/*
 * Shows a textbook's units in a two-column grid, taking units, loading flag and error from
 * UnitSelectionViewModel StateFlows. The view model is asked to fetch the units for bookId.
 * Depending on those flows, the body shows a spinner, an error, an empty message or the grid. Each
 * grid cell is drawn through a remembered UnitGridItem. UnitCard draws one unit, and enterUnit
 * asks the view model to load the unit's words, then pushes the word-learning destination with the
 * first word's guid.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitselection

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * 选单元：列出教材的单元（词数与已学数），点单元载入其单词并开始学习。
 */
@Composable
fun UnitSelectionScreen(
    bookId: Int,
    bookTitle: String,
    vm: UnitSelectionViewModel = viewModel(),
) {
    // collectAsState recomposes the screen whenever one of these three flows emits.
    val units by vm.units.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val errorMessage by vm.errorMessage.collectAsState()

    // The effect is keyed on bookId, so recomposition does not fetch again; only a new bookId
    // does.
    LaunchedEffect(bookId) { vm.fetchUnits(bookId) }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F7FA))) {
        Box(Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().height(44.dp)) {
            // The clickable comes after size(28.dp), so the tap area is the 28dp icon and not its
            // 8dp start padding.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "返回",
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 8.dp).size(28.dp).clickable { Router.pop() },
                tint = Theme.textPrimary,
            )
            // 48dp on each side keeps a long title clear of the back icon, which ends at 8 + 28 =
            // 36dp.
            Text(
                bookTitle,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 48.dp),
                color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        when {
            // The spinner shows only while no units are held, so a reload with units keeps the
            // grid visible.
            isLoading && units.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Theme.primary)
            }
            // An error is shown only when there are no units; with units present it is not
            // displayed.
            errorMessage != null && units.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // errorMessage is a delegated property, so Kotlin cannot smart-cast it to
                // non-null; the elvis operator supplies a String.
                Text(errorMessage ?: "", color = Theme.textSecondary, fontSize = 14.sp)
            }
            units.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("暂无单元", color = Theme.textSecondary, fontSize = 14.sp)
            }
            else -> {
                // Rebuilt only when units, the view model or bookId change, not on every
                // recomposition.
                val gridItem = remember(units, vm, bookId) { UnitGridItem(units, vm, bookId) }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each cell delegates to gridItem's Item for its index, from 0 to units.size -
                    // 1.
                    items(units.size) { index -> with(gridItem) { Item(index) } }
                }
            }
        }
    }
}

/** 单元卡片：单元名与「已学/词数」。 */
@Composable
internal fun UnitCard(unit: UnitSelectionItem, onClick: () -> Unit) {
    // The clip comes before the background and the clickable, so the white fill and the press
    // feedback stay inside the 12dp rounded corners.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable { onClick() }.padding(horizontal = 14.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(unit.name, color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // For example, 3 learned words of 20 shows "已学 3/20 词".
        Text("已学 ${unit.learnedCount}/${unit.wordCount} 词", color = Theme.textSecondary, fontSize = 12.sp)
    }
}

/** 进入单元：载入该单元的单词队列，从第一个单词开始学习；无单词时留在本页。 */
internal fun enterUnit(vm: UnitSelectionViewModel, bookId: Int, unit: UnitSelectionItem) {
    // The bookId is passed on as a string, so book 12 becomes "12", next to the literal "unit".
    // Nothing is pushed when the callback gets a null guid.
    vm.loadUnitAndStartLearning(bookId, unit) { firstGuid ->
        if (firstGuid != null) Router.push(AppDestination.WordLearning(firstGuid, "unit", bookId.toString()))
    }
}
