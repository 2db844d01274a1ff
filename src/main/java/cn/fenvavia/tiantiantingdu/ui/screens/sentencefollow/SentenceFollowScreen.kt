/*
 * Shows a textbook's units for sentence follow-along and links each unit to two exercises. The
 * screen loads the textbook into local state once per guid and bookId pair. It then shows a
 * spinner, a no-data message or the unit list. Each UnitRow works out a book id and a unit id with
 * fallbacks, then pushes either the FollowSub or the FollowRead destination.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.sentencefollow

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.SentenceFollowRepository
import cn.fenvavia.tiantiantingdu.data.model.SFUnit
import cn.fenvavia.tiantiantingdu.data.model.SentenceFollowTextbook
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * 句子跟读入口：教材（我的教材按 [guid]，否则按 [bookId]）的单元列表；
 * 点单元进入跟听（逐句播放），点「跟读」进入单元跟读（录音评分）。
 */
@Composable
fun SentenceFollowScreen(guid: String, bookId: String) {
    var textbook by remember { mutableStateOf<SentenceFollowTextbook?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on guid and bookId, so a change to either fetches again.
    LaunchedEffect(guid, bookId) {
        // A failed load leaves the textbook null, which shows the no-data message.
        textbook = runCatching {
            // A non-empty guid always wins. Otherwise bookId must parse as an integer; a value
            // such as "abc" makes no request and leaves the textbook null.
            if (guid.isNotEmpty()) SentenceFollowRepository.getMyTextbookInfo(guid)
            else bookId.toIntOrNull()?.let { SentenceFollowRepository.getBookInfo(it) }
        }.getOrNull()
        // Set after success and failure alike, so the spinner never stays up after a failed load.
        loading = false
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF2F2F7))) {
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().height(44.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft, null,
                modifier = Modifier.size(28.dp).clickable { Router.pop() }, tint = Theme.textPrimary,
            )
            Text(
                textbook?.title ?: "", color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            // Same size as the back icon, so the weighted title sits centred across the bar.
            Spacer(Modifier.size(28.dp))
        }
        // A textbook that failed to load, or has no units, gives an empty list here.
        val units = textbook?.units.orEmpty()
        // Loading is checked first, so the no-data message never flashes before the first fetch
        // ends.
        if (loading) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Theme.primary) }
        } else if (units.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("暂无数据", color = Theme.textSecondary, fontSize = 14.sp)
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 13.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Leaves a small gap above the first card.
                item { Spacer(Modifier.height(2.dp)) }
                items(units) { unit -> UnitRow(unit, bookId) }
            }
        }
    }
}

@Composable
private fun UnitRow(unit: SFUnit, bookId: String) {
    // The unit's own book id wins; a unit without one uses the screen's book id, and 0 without both.
    val unitBookId = unit.fk_book__id ?: bookId.toIntOrNull() ?: 0
    // For the line above: with no fk_book__id, bookId "12" gives 12 and bookId "" gives 0. A unit
    // without an id or a name passes 0 and an empty name onward.
    val unitId = unit.id ?: 0
    val name = unit.name ?: ""
    // The card body and the button lead to different screens but pass the same unit id, name and
    // book id.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable { Router.push(AppDestination.FollowSub(unitId, name, unitBookId)) }
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, color = Theme.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The button has its own clickable inside the card, and that clickable takes the tap, so
        // pressing the button opens FollowRead instead of FollowSub.
        Text(
            "跟读", color = Color.White, fontSize = 13.sp,
            modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(Theme.primary)
                .clickable { Router.push(AppDestination.FollowRead(unitId, name, unitBookId, "", 0)) }
                .padding(horizontal = 12.dp, vertical = 5.dp),
        )
    }
}
