/*
 * Draws one row of the word-list sheet inside a lazy list: the word, an optional phonetic line and
 * an optional translation, with a divider below. Tapping the row passes its index to onSelectWord.
 * The row whose index equals currentWordIndex gets a faint blue tint, a blue side bar and a blue
 * name.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.StudyStore

class WordListSheetItemContent(
    private val wordList: List<StudyStore.WordBrief>,
    private val currentWordIndex: Int,
    private val onSelectWord: (Int) -> Unit,
) {
    /**
     * index must be a valid position in wordList, because the lookup below throws
     * IndexOutOfBoundsException otherwise.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val i = index
        val wordBrief: StudyStore.WordBrief = wordList[i]
        // At most one row is highlighted. A currentWordIndex of -1 or one past the end highlights
        // none.
        val isCurrent = i == currentWordIndex
        // The click lambda captures i, so tapping row 4 calls onSelectWord(4). The background
        // comes after clickable and before padding, so the 8%-alpha tint covers the whole padded
        // row.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = {
                    onSelectWord(i)
                })
                .background(color = if (isCurrent) Color(0xFF2E7BFF).copy(alpha = 0.08f) else
                    Color.White)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 3dp bar is drawn transparent on rows that are not current, so every name starts
            // at the same inset.
            Box(
                modifier = Modifier.width(3.dp)
                    .height(38.dp)
                    .background(color = if (isCurrent) Color(0xFF2E7BFF) else Color.Transparent),
            )
            Spacer(modifier = Modifier.width(13.dp))
            // Weight 1.0 against the translation's 1.2 splits the leftover width about 45/55 when
            // a translation is shown. Without one, this column takes all of it.
            Column(
                modifier = Modifier.weight(1.0f),
            ) {
                Text(
                    text = wordBrief.name,
                    color = if (isCurrent) Color(0xFF2E7BFF) else Color(0xFF1A1A1A),
                    fontWeight = FontWeight.Companion.SemiBold,
                    fontSize = 16.sp,
                    maxLines = 1,
                )
                // An empty phonetic skips both the spacer and the text, so no 2dp gap is left
                // under the name.
                if (wordBrief.phonetic.length > 0) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = wordBrief.phonetic,
                        color = Color(0xFF999999),
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }
            // An empty translation drops its 12dp spacer too, leaving no trailing gap.
            if (wordBrief.translation.length > 0) {
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = wordBrief.translation,
                    modifier = Modifier.weight(1.2f)
                        .padding(end = 16.dp),
                    color = Color(0xFF666666),
                    fontSize = 13.sp,
                    maxLines = 2,
                )
            }
        }
        // The divider is emitted after the Row rather than inside it, so a divider sits under
        // every item, including the last.
        HorizontalDivider(
            color = Color(0xFFF5F5F5),
        )
    }
}
