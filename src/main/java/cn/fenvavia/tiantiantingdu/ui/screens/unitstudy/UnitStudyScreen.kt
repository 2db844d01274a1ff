/*
 * Draws the unit study page entirely from the view model's state flows. It asks the model to load
 * data once when the page appears and calls its onDispose when the page leaves. The value of
 * learnMode picks the whole layout: 0 shows unit tabs and the words footer, and any other value
 * shows textbook unit tabs and the read-text footer. The page only collects the tab flows for the
 * active mode.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

// Screen composable: starts the data load, sets up the layout, and chooses the unit tab
// bar, the mode content and the footer from the view model's state.
@Composable
fun UnitStudyScreen(model: UnitStudyViewModel = viewModel()) {
    val learnMode by model.learnMode.collectAsState()
    val showReadTextNav by model.showReadTextNav.collectAsState()

    // Because the key is Unit, loadData runs once when the screen enters composition rather than
    // on each recomposition.
    LaunchedEffect(Unit) {
        model.loadData()
    }

    // Also keyed on Unit, so model.onDispose runs only when the screen leaves composition, pairing
    // with the single load above.
    DisposableEffect(Unit) {
        onDispose { model.onDispose() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 导航栏
        NavBar()

        // 标签栏
        if (learnMode == 0) {
            // These flows are collected only while learnMode is 0; switching modes stops them and
            // starts the textbook pair below.
            val unitTabList by model.unitTabList.collectAsState()
            val selectedUnitGuid by model.selectedUnitGuid.collectAsState()
            // remember(model) keeps one lambda across recompositions, so UnitTabBar gets the same
            // callback until the model instance changes.
            UnitTabBar(
                units = unitTabList,
                selectedGuid = selectedUnitGuid,
                onSelect = remember(model) { { guid: String -> model.onUnitTabChange(guid) } }
            )
        } else {
            val textbookUnitList by model.textbookUnitList.collectAsState()
            val selectedTextbookUnitGuid by model.selectedTextbookUnitGuid.collectAsState()
            UnitTabBar(
                units = textbookUnitList,
                selectedGuid = selectedTextbookUnitGuid,
                onSelect = remember(model) { { guid: String -> model.onTextbookUnitTabChange(guid) } }
            )
        }

        // 内容区域
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp)
                .padding(top = if (showReadTextNav) 0.dp else 16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // When showReadTextNav is true, the box drops its 16dp top padding.
            ModeContent(model, learnMode, showReadTextNav)
        }

        // 底部操作栏
        if (learnMode == 0) {
            LearnWordsFooter(model)
        } else {
            // Any learnMode other than 0, not just 1, lands here.
            ReadTextFooter(model)
        }
    }
}
