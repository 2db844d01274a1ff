/*
 * Renders the word list for learning a unit, driven entirely by the view model's flows.
 * LearnWordsContent collects five flows into Compose State, uses the word list and cover index for
 * the header, and passes the State holders themselves down to each row. LearnWordItem reads those
 * holders to decide highlighting and hiding. User actions only go back as calls to
 * setLearnCoverIndex and selectWord, and the new values return through the same flows.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The learn-words section: a header row with the word count and a segmented cover
// selector, followed by a scrolling list of the unit's words.
@Composable
internal fun LearnWordsContent(model: UnitStudyViewModel) {
    // Each collected flow triggers recomposition of whatever reads its value when it emits a new
    // one.
    val currentWordsState = model.currentUnitWords.collectAsState()
    val coverIndexState = model.learnCoverIndex.collectAsState()
    val learnCurrentState = model.learnCurrent.collectAsState()
    val revealedEnState = model.revealedEnMap.collectAsState()
    val revealedCnState = model.revealedCnMap.collectAsState()

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("词数:${currentWordsState.value.size}", fontSize = 12.sp, color = Color(0xFF333333), fontWeight = FontWeight.Medium)
            // The weighted spacer absorbs the free width, so the segmented control sits at the
            // right edge.
            Spacer(Modifier.weight(1f))
            // The selection shown comes only from the collected cover index, so a tap takes effect
            // once the view model emits the new value.
            SegmentedControl(width = 162.dp, height = 24.dp, labelFontSize = 10.sp, selected = coverIndexState.value, onSelect = { model.setLearnCoverIndex(it) })
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Rows are keyed by guid, so guids must be unique. The reveal sets are looked up by
            // position, though, so a revealed mark follows the index, not the word.
            itemsIndexed(currentWordsState.value, key = { _, w -> w.guid }) { index, w ->
                LearnWordItem(w = w, index = index, model = model, learnCurrentState = learnCurrentState, coverIndexState = coverIndexState, revealedEnMap = revealedEnState, revealedCnMap = revealedCnState)
            }
            // The list has no vertical padding, so this spacer is the only gap below the last
            // word.
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
}

// One word row of the list: the row is current at the learn cursor; cover mode 1 hides the English
// and 2 the Chinese unless this index was revealed by a tap; a tap selects the word.
@Composable
internal fun LearnWordItem(
    w: UnitWord,
    index: Int,
    model: UnitStudyViewModel,
    learnCurrentState: State<Int>,
    coverIndexState: State<Int>,
    revealedEnMap: State<Set<Int>>,
    revealedCnMap: State<Set<Int>>,
) {
    // For example, with cover mode 1 and revealed English {3}, only row 3 shows its English. In
    // mode 0 neither part is hidden.
    val coverEn = coverIndexState.value == 1 && !revealedEnMap.value.contains(index)
    val coverCn = coverIndexState.value == 2 && !revealedCnMap.value.contains(index)
    // Keyed on model and index, this keeps the same lambda instance across recompositions.
    val onClick = remember(model, index) { { model.selectWord(index) } }
    WordRow(w, learnCurrentState.value == index, coverEn, coverCn, onClick)
}
