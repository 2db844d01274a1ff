/*
 * Builds the content of one lazy-list item that shows curSentences as rows inside a white rounded
 * card. A row is highlighted when its index equals currentSentence, and coverIndex is passed to
 * every row as its blurMode. Tapping a row writes its index to currentSentence before calling the
 * action held in playRef, so that action sees the new sentence.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.sentencefollow

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.fenvavia.tiantiantingdu.data.model.FollowSubSentence

/**
 * 跟读句子列表项：圆角卡片中逐句显示，点击句子从该句开始播放。
 */
fun followSubSentenceItem(
    curSentences: List<FollowSubSentence>,
    playRef: Array<() -> Unit>,
    currentSentence: MutableIntState,
    coverIndex: MutableIntState,
    isPlaying: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(Color.White)
            .padding(horizontal = 13.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // j is the position within curSentences, so currentSentence holds an index into this list;
        // an empty list shows an empty card.
        curSentences.forEachIndexed { j, s ->
            SentenceRow(
                sentence = s,
                isCurrent = currentSentence.intValue == j,
                blurMode = coverIndex.intValue,
                onClick = {
                    currentSentence.intValue = j
                    isPlaying.value = true
                    playCurrent(playRef)
                },
            )
        }
    }
}

/** Plays the current sentence through the play action held in [playRef]. */
fun playCurrent(playRef: Array<() -> Unit>) {
    // Only slot 0 is read, at call time, so the action can be replaced after the item is built; an
    // empty array throws.
    playRef[0]()
}
