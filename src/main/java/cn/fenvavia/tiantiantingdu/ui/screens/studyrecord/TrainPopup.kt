/*
 * Shows a modal panel of word-training modes over a dimmed backdrop, built entirely from the
 * static TRAIN_GROUPS table. TrainPopup draws each group as a title, a row of TrainEntry tiles and
 * a divider, then a footer of two FooterEntry pills. Tapping a tile always calls onDismiss first.
 * It then either shows a toast, when the item has no destination, or builds an AppDestination from
 * the non-empty word ids plus the active id and pushes it through Router. The caller owns
 * visibility and must clear it in onDismiss, since the popup only stops drawing when visible is
 * false.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.R
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

private val CARD_WIDTH = 343.dp
private val ITEM_GAP = 50.dp

/**
 * One tile in a group row. width and height size the icon image, and iconOffsetY shifts the icon
 * and its label vertically. A null destination marks a mode that only shows a "coming soon" toast.
 * Otherwise destination receives the filtered word ids and the active word id.
 */
private data class TrainItem(
    val name: String,
    val iconRes: Int,
    val width: Dp = 83.dp,
    val height: Dp = 72.dp,
    val iconOffsetY: Dp = 0.dp,
    val destination: ((List<String>, String) -> AppDestination)? = null
)

private data class TrainGroup(
    val title: String,
    val items: List<TrainItem>
)

private val TRAIN_GROUPS = listOf(
    TrainGroup(
        "单词翻译",
        listOf(
            TrainItem("英汉选择", R.drawable.train_en_cn) { ids, activeId ->
                AppDestination.EnCnChoose(ids, activeId)
            },
            TrainItem("汉英选择", R.drawable.train_cn_en) { ids, activeId ->
                AppDestination.CnEnChoose(ids, activeId)
            },
            TrainItem(
                name = "单词对对碰",
                iconRes = R.drawable.train_word_match,
                width = 68.dp,
                height = 78.dp,
                iconOffsetY = (-10).dp
            ) { ids, _ -> AppDestination.WordMatch(ids) }
        )
    ),
    TrainGroup(
        "听力练习",
        listOf(
            TrainItem("随身听", R.drawable.train_portable_listen),
            TrainItem("报听写", R.drawable.train_dictation)
        )
    ),
    TrainGroup(
        "拼写练习",
        listOf(
            TrainItem("音节拼写", R.drawable.train_syllable_spelling) { ids, activeId ->
                AppDestination.SyllableSpelling(ids, activeId)
            },
            TrainItem("字母拼写", R.drawable.train_letter_spelling) { ids, activeId ->
                AppDestination.LetterSpelling(ids, activeId)
            }
        )
    ),
    TrainGroup(
        "单词翻译",
        listOf(TrainItem("读词填空", R.drawable.train_word_reading_aloud))
    )
)

@Composable
fun TrainPopup(
    visible: Boolean,
    wordIds: List<String>,
    activeWordId: String,
    onDismiss: () -> Unit,
    onOpenWordBook: () -> Unit
) {
    // Returning early leaves nothing composed, so the mask, its click handler and the remembered
    // interaction sources all leave composition while the popup is hidden.
    if (!visible) return

    val maskInteraction = remember { MutableInteractionSource() }
    // Full-screen mask. A tap anywhere outside the card dismisses the popup, and indication = null
    // suppresses the ripple on the backdrop.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .clickable(interactionSource = maskInteraction, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        BoxWithConstraints {
            // Keeps at least 16dp free on each side. For example, maxWidth 360dp gives min(343,
            // 328) = 328dp, while maxWidth 400dp keeps 343dp.
            val cardWidth = minOf(CARD_WIDTH, maxWidth - 32.dp)
            Box(modifier = Modifier.width(cardWidth)) {
                val cardInteraction = remember { MutableInteractionSource() }
                // The empty clickable on the card consumes taps on blank card areas, so they are
                // not passed on to the mask's onDismiss handler.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(28.dp))
                        .background(Color.White)
                        .clickable(interactionSource = cardInteraction, indication = null) {}
                        .padding(start = 18.dp, top = 20.dp, end = 18.dp, bottom = 16.dp)
                ) {
                    TRAIN_GROUPS.forEach { group ->
                        Text(
                            text = group.title,
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // All tiles in a row share this height so they centre together. In the
                        // first group, 72+0, 72+0 and 78+(-10)=68 give 72dp.
                        val rowHeight = group.items.maxOf { item -> item.height + item.iconOffsetY }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 7.dp, bottom = 13.dp),
                            horizontalArrangement = Arrangement.spacedBy(ITEM_GAP),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            group.items.forEach { item ->
                                TrainEntry(item, rowHeight) {
                                    // The popup is dismissed before the destination check, so it
                                    // closes even when a toast is shown instead of navigating.
                                    onDismiss()
                                    val destination = item.destination
                                    if (destination == null) {
                                        ToastManager.show("该训练功能即将上线，敬请期待")
                                    } else {
                                        // Only empty strings are dropped, not whitespace-only
                                        // ones. If nothing remains, no screen is opened.
                                        // activeWordId is passed through unchecked, so it need not
                                        // be one of the ids. The WordMatch lambda ignores it.
                                        val ids = wordIds.filter(String::isNotEmpty)
                                        if (ids.isEmpty()) ToastManager.show("参数缺失")
                                        else Router.push(destination(ids, activeWordId))
                                    }
                                }
                            }
                        }
                        // The divider follows every group, including the last, and the 17dp spacer
                        // separates it from the next title or from the footer.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(Color(0xFFE5E5E5))
                        )
                        Box(modifier = Modifier.height(17.dp))
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The popup closes before the word book callback runs, so the caller sees
                        // the dismissal first.
                        FooterEntry("生词本", R.drawable.train_word_book) {
                            onDismiss()
                            onOpenWordBook()
                        }
                        FooterEntry("复习计划", R.drawable.train_review_plan) {
                            // Unlike the other entries, this one leaves the popup open and only
                            // shows a toast.
                            ToastManager.show("复习计划功能暂未开放")
                        }
                    }
                }

                val closeInteraction = remember { MutableInteractionSource() }
                // Close button, declared after the card Column so it draws on top. It is aligned
                // to the card box's top-right corner and offset 27.5dp upward, which puts the 20dp
                // circle above the card over the dark mask. Its own clickable dismisses the popup
                // directly.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = (-3).dp, y = (-27.5f).dp)
                        .size(20.dp)
                        .border(1.5f.dp, Color.White, CircleShape)
                        .clickable(interactionSource = closeInteraction, indication = null, onClick = onDismiss),
                    contentAlignment = Alignment.Center
                ) {
                    Text("×", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * The outer box takes the row's shared height and centres the icon box inside it. The inner box
 * applies iconOffsetY as a layout offset, which moves the icon and label without changing the
 * space the row reserves.
 */
@Composable
private fun TrainEntry(item: TrainItem, height: Dp, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(width = item.width, height = height)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(width = item.width, height = item.height)
                .offset(y = item.iconOffsetY),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription reuses the mode name, so accessibility services announce the same
            // text as the visible label.
            Image(
                painter = painterResource(item.iconRes),
                contentDescription = item.name,
                modifier = Modifier.size(width = item.width, height = item.height),
                contentScale = ContentScale.Fit
            )
            // The label is drawn over the lower part of the icon image, aligned 7.5dp above the
            // bottom of the inner box rather than below it.
            Text(
                text = item.name,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 7.5f.dp),
                color = Color(0xFF333333),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * A pill-shaped footer button. A corner radius of 20dp on a 40dp height gives fully rounded ends,
 * and widthIn lets long labels grow past 98dp.
 */
@Composable
private fun FooterEntry(text: String, iconRes: Int, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .widthIn(min = 98.dp)
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFFE1F1FF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no contentDescription because the adjacent Text already carries the label.
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        Text(
            text = text,
            color = Color(0xFF333333),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
