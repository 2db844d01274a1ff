/*
 * Renders the reading view of a unit study screen from five view-model state flows: the page list,
 * the selected page guid, the sentence list, the cover index and the playing guid. Tapping a page
 * tab passes that page and the model to onReadPageSelected. Tapping a sentence asks the model to
 * play it by its list index. Any new emission on those flows recomposes this view, so highlight,
 * masking and the active row follow the model without local copies.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Reading content: a horizontally scrolling row of page tabs, then either the
// sentence list or an empty-state message.
@Composable
internal fun ReadTextContent(model: UnitStudyViewModel) {
    val textPages by model.textPageList.collectAsState()
    val selectedPageGuid by model.selectedReadPageGuid.collectAsState()
    val sentences by model.readSentenceList.collectAsState()
    val coverIndex by model.readCoverIndex.collectAsState()
    val playingGuid by model.currentPlayingGuid.collectAsState()

    Column(modifier = Modifier.fillMaxSize()) {
        // With no pages the tab row is skipped entirely, so the sentence area starts at the top.
        if (textPages.isNotEmpty()) {
            // 横向滚动，让全部页签可见
            val scrollState = rememberScrollState()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(scrollState)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.Top
            ) {
                textPages.forEach { page ->
                    val selected = selectedPageGuid == page.guid
                    // A per-tab interaction source with indication set to null removes the ripple,
                    // leaving the colour and underline change as the only tap feedback.
                    val interactionSource = remember { MutableInteractionSource() }
                    Column(
                        modifier = Modifier.clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            // Nothing here changes the selection locally; the highlight moves only
                            // once selectedReadPageGuid emits a new guid.
                            onReadPageSelected(model, page)
                        },
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // A null page name shows as an empty label, leaving a tab with only its
                        // underline slot.
                        Text(
                            text = page.name ?: "",
                            color = if (selected) Color(0xFF1592FF) else Color(0xFF333333),
                            fontSize = 14.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                        // The underline is always laid out at 16 by 2 dp and only its colour
                        // changes, so selecting a tab never shifts the row's layout.
                        Box(
                            modifier = Modifier
                                .width(16.dp)
                                .height(2.dp)
                                .background(if (selected) Color(0xFF1592FF) else Color.Transparent)
                        )
                    }
                }
            }
        }

        // The empty message depends only on sentences, so it can appear below a populated tab row.
        if (sentences.isEmpty()) {
            // weight(1f) makes this branch, like the list below, fill the height left under the
            // tab row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(30.dp))
                Text("暂无课文数据", color = Color(0xFF999999), fontSize = 14.sp)
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 14.dp)
            ) {
                // For example, a cover index of 4 gives 4 % 3 = 1 and masks English, and 3 gives 0
                // and masks nothing. A negative index such as -1 gives -1, which also masks
                // nothing. Keying the click lambda on model and index keeps the same instance
                // across recompositions.
                itemsIndexed(sentences) { index, sentence ->
                    // A null guid counts as "", the cover index modulo 3 masks English (1) or
                    // Chinese (2), and a tap plays this sentence, with a toast when it has no audio.
                    SentenceRow(
                        sentence = sentence,
                        isActive = playingGuid == (sentence.guid ?: ""),
                        maskEnglish = coverIndex % 3 == 1,
                        maskChinese = coverIndex % 3 == 2,
                        onClick = remember(model, index) { { model.playReadSentence(index, true) } }
                    )
                }
                // The footer is appended after the last sentence and exists only when there is at
                // least one sentence.
                item { EmptyFooter() }
            }
        }
    }
}
