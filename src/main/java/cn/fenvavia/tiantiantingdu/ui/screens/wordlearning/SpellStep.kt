/*
 * Runs the spelling step for one word: it shows the typed letters with per-letter colors, a
 * phonetic line that plays audio when tapped, and the translations. A keyboard appends letters to
 * the input state held in SpellStepContent. Every field of that state is keyed on wordName, so a
 * new word starts blank with the keyboard hidden. Confirming hides the keyboard and runs check,
 * which asks SpellNormalizer for the verdict, plays a guiding sound and calls onCorrect only on a
 * match. Any edit clears the verdict again. A QWERTY variant builds rows from KbRow, KbKey and
 * KbSpecial and enables only the letters found in the word.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.audio.GuidingAudioPlayer
import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator

/** 拼写步骤体：拼写输入区 + 乱序字母块键盘 */
@Composable
fun SpellStepContent(
    wordName: String,
    phonetic: String,
    translationList: List<String>,
    audioKey: String?,
    onCorrect: () -> Unit,
) {
    // The phonetic line compares this shared key with its own key to know whether its audio is the
    // one now playing.
    val activeKey by WordPlaybackCoordinator.activeKey.collectAsState()
    // remember(wordName) drops the input, keyboard, hint and verdict whenever the word changes, so
    // a new word never inherits the previous attempt; showKeyboard starts false, so the keyboard
    // first appears when the spelling line is tapped.
    var input by remember(wordName) { mutableStateOf("") }
    var showKeyboard by remember(wordName) { mutableStateOf(false) }
    var showHint by remember(wordName) { mutableStateOf(false) }
    // The verdict fields are meaningful only together: correct is read only while submitted is
    // true, and every edit clears both.
    var submitted by remember(wordName) { mutableStateOf(false) }
    var correct by remember(wordName) { mutableStateOf(false) }

    // 文字颜色：未提交黑，拼对绿，拼错红
    val lineColor = when {
        !submitted -> Color.Black
        correct -> Color(0xFF0BCE96)
        else -> Color(0xFFEA434B)
    }
    // 下划线颜色：输入中蓝 / 拼对绿 / 拼错红 / 未输入灰
    val underlineColor = when {
        !submitted && input.isNotEmpty() -> Color(0xFF2E7BFF)
        submitted && correct -> Color(0xFF0BCE96)
        submitted && !correct -> Color(0xFFEA434B)
        else -> Color(0xFFB8B8B8)
    }
    // Held in remember so the click on the spelling line keeps one interaction source across
    // recompositions; with indication = null no ripple is drawn.
    val underlineInteractionSource = remember { MutableInteractionSource() }
    val scrollState = rememberScrollState()
    // Empty input returns before submitted is set, so confirming with nothing typed plays no sound
    // and leaves the colors unchanged; otherwise submitted is set first, so the colors switch to
    // the verdict in the same pass that plays the sound.
    fun check() {
        if (input.isEmpty()) return
        submitted = true
        correct = SpellNormalizer.isCorrect(wordName, input)
        // onCorrect runs right after the "right" sound starts and only on a match; a wrong answer
        // stays on this step so the user can edit and confirm again.
        if (correct) {
            GuidingAudioPlayer.play("right")
            onCorrect()
        } else {
            GuidingAudioPlayer.play("wrong")
        }
    }
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        // weight(1f) gives this scrolling area whatever height the keyboard leaves, which keeps
        // the keyboard pinned to the bottom; with the keyboard hidden it fills the whole screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .padding(horizontal = 34.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(30.dp))
            // Tapping the spelling line clears correct and submitted together. onInput and
            // onDelete reset submitted too.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clickable(
                        interactionSource = underlineInteractionSource,
                        indication = null,
                        onClick = {
                            correct = false
                            submitted = false
                            showKeyboard = true
                        },
                    ),
            ) {
                // The grey prompt shows only while nothing is typed; the first letter replaces it
                // with the colored spelling.
                if (input.isEmpty()) {
                    Text(
                        "请拼写单词",
                        color = Color(0xFFB8B8B8),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    )
                } else {
                    // 区分三态：非输入字符灰 / 正确绿 / 错误红
                    val mask = SpellNormalizer.typableTarget(wordName)
                    // expand yields (character, isUser) pairs; the loop relies only on that shape
                    // and on mask being indexable like a string.
                    val expanded = SpellNormalizer.expand(wordName, input)
                    val text = buildAnnotatedString {
                        // ti counts only user-typed characters, so a character from expand that
                        // the user did not type uses up no position in mask; the comparison
                        // lowercases the typed character but uses mask[ti] as it is.
                        var ti = 0
                        expanded.forEach { (ch, isUser) ->
                            val color = when {
                                !isUser -> Color(0xFF999999) // 非用户输入
                                // Example: mask "ab" with pairs ('A',true), ('-',false),
                                // ('c',true). 'A' lowercases to 'a' == mask[0], so it is green and
                                // ti becomes 1; '-' is grey and ti stays 1; 'c' != mask[1] 'b', so
                                // it is red. User characters beyond mask.length are always red.
                                ti < mask.length && ch.lowercaseChar() == mask[ti] -> Color(0xFF0BCE96) // 正确
                                else -> Color(0xFFEA434B) // 错误
                            }
                            if (isUser) ti++
                            pushStyle(SpanStyle(color = color))
                            append(ch.toString())
                            pop()
                        }
                    }
                    Text(
                        text,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    )
                }
                // A 1dp bar under the text acts as the input line; its color follows
                // underlineColor.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(underlineColor)
                )
            }
            Spacer(Modifier.height(19.dp))
            // 音标行：点按播放音标
            val phonKey = "spell.phonetic.$wordName"
            val phonPlaying = activeKey == phonKey
            // playWithFlash gets both the highlight key and the audio key; the line flashes while
            // activeKey equals phonKey.
            GrayPhoneticLine(phonetic, phonPlaying, { WordPlaybackCoordinator.playWithFlash(phonKey, audioKey) })
            Spacer(Modifier.height(21.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                for (tr in translationList) Text(tr, color = Color(0xFF333333), fontSize = 13.sp)
            }
        }
        // While the keyboard is hidden, only the scrolling area is composed, so the screen shows
        // just the spelling area.
        if (showKeyboard) {
            ShuffledLetterKeyboard(
                wordName = wordName,
                showHint = showHint,
                onViewPromptChange = { showHint = it },
                onInput = { ch ->
                    input += ch
                    submitted = false
                    correct = false // 改输后清除提交结果
                },
                onDelete = {
                    if (input.isNotEmpty()) {
                        // The guard skips the reset when there is nothing to delete, so a delete
                        // on empty input keeps a shown verdict.
                        input = input.dropLast(1)
                        submitted = false
                        correct = false
                    }
                },
                onConfirm = {
                    showKeyboard = false
                    check()
                },
                onCollapse = { showKeyboard = false },
            )
        }
    }
}

/** 乱序字母块键盘：原词字母块打乱排列，外加删除键与确定键 */
@Composable
private fun ShuffledLetterKeyboard(
    wordName: String,
    showHint: Boolean,
    onViewPromptChange: (Boolean) -> Unit,
    onInput: (String) -> Unit,
    onDelete: () -> Unit,
    onConfirm: () -> Unit,
    onCollapse: () -> Unit,
) {
    // Keyed on wordName so the shuffled order survives recompositions caused by typing; without
    // remember every typed letter would reshuffle the tiles. Each tile is sent to onInput and
    // shown as its toString text.
    val tiles = remember(wordName) { SpellNormalizer.keyboardTiles(wordName).shuffled() }
    Column(modifier = Modifier.fillMaxWidth().background(Color(0xFFF8F8F8)).padding(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFFF2F3F5))
                    .pointerInput(Unit) {
                        // onPress reports true at touch down, tryAwaitRelease suspends until the
                        // finger lifts or the gesture is cancelled, then reports false, so the
                        // word is visible only while pressed.
                        detectTapGestures(onPress = {
                            onViewPromptChange(true)
                            tryAwaitRelease()
                            onViewPromptChange(false)
                        })
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) { Text("查看提示", color = Color(0xFF555555), fontSize = 13.sp) }
            // The target word is drawn in full as the hint, not masked.
            if (showHint) {
                Spacer(Modifier.width(8.dp))
                Text(wordName, color = Color(0xFF2E7BFF), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            // The weighted spacer pushes the collapse label to the right edge whatever the hint
            // width.
            Spacer(Modifier.weight(1f))
            Text(
                "收起",
                color = Color(0xFF888888), fontSize = 14.sp,
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onCollapse,
                ).padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
        // Letter tiles come first and the delete key is last, so delete sits after the final tile
        // in the flow.
        FlexFlow(7.dp, 7.dp, modifier = Modifier.fillMaxWidth()) {
            for (tile in tiles) {
                Box(
                    modifier = Modifier
                        .defaultMinSize(minWidth = 40.dp, minHeight = 49.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onInput(tile.toString()) },
                        )
                        .padding(horizontal = 7.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(tile.toString(), color = Color(0xFF333333), fontSize = 30.sp, fontWeight = FontWeight.Medium) }
            }
            Box(
                modifier = Modifier
                    .defaultMinSize(minWidth = 56.dp, minHeight = 49.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFCECECE))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDelete,
                    )
                    .padding(horizontal = 7.dp),
                contentAlignment = Alignment.Center,
            ) { Text("⌫", color = Color(0xFF333333), fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        }
        Spacer(Modifier.height(10.dp))
        // Confirm spans the full width below the tiles; it only reports the tap, and the caller
        // decides what a confirm does.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF2E7BFF))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onConfirm,
                )
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) { Text("确定", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
    }
}

/** QWERTY 拼写键盘：功能键常驻，名录内字母键启用、名录外字母键禁用。 */
@Composable
private fun QwertyKeyboard(
    wordName: String,
    showHint: Boolean,
    onViewPromptChange: (Boolean) -> Unit,
    onInput: (String) -> Unit,
    onDelete: () -> Unit,
    onConfirm: () -> Unit,
    onCollapse: () -> Unit,
) {
    // Unlike the whitelist, isShift is not keyed on wordName, so Shift stays on across words while
    // this keyboard stays composed.
    var isShift by remember { mutableStateOf(false) }
    // 输入白名单：原词小写后的字符集
    val whitelist = remember(wordName) { wordName.lowercase().toSet() }

    // Same rule as the file-level Char.enabled: a key counts as enabled when its lowercase form is
    // in the word.
    fun enabled(c: Char): Boolean = whitelist.contains(c.lowercaseChar())

    Column(modifier = Modifier.fillMaxWidth().background(Color(0xFFF8F8F8)).padding(10.dp)) {
        // 提示行：查看提示（按住显示原词）/ 收起
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFFF2F3F5))
                    .pointerInput(Unit) {
                        detectTapGestures(onPress = {
                            onViewPromptChange(true)
                            tryAwaitRelease()
                            onViewPromptChange(false)
                        })
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) { Text("查看提示", color = Color(0xFF555555), fontSize = 13.sp) }
            if (showHint) {
                Spacer(Modifier.width(8.dp))
                Text(wordName, color = Color(0xFF2E7BFF), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.weight(1f))
            Text(
                "收起",
                color = Color(0xFF888888), fontSize = 14.sp,
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onCollapse,
                ).padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }

        val gap = 4.dp
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Ten keys and nine gaps exactly fill the top row: with maxWidth 360dp and gap 4dp,
            // keyWidth = (360 − 36) / 10 = 32.4dp.
            val keyWidth = (maxWidth - (gap * 9)) / 10

            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                // 第1行：Q W E R T Y U I O P
                KbRow(gap) {
                    "qwertyuiop".forEach { ch ->
                        KbKey(ch.toString(), Modifier.width(keyWidth), enabled = enabled(ch), bold = true, onInput = onInput, upperCase = isShift)
                    }
                }
                // 第2行：A S D F G H J K L
                KbRow(gap) {
                    "asdfghjkl".forEach { ch ->
                        KbKey(ch.toString(), Modifier.width(keyWidth), enabled = enabled(ch), bold = false, onInput = onInput, upperCase = isShift)
                    }
                }
                // 第3行：Shift Z X C V B N M 删
                KbRow(gap) {
                    // Shift 键 (占据 1.5 键宽)
                    KbSpecial(
                        label = "Shift",
                        modifier = Modifier.width(keyWidth * 1.5f + gap / 2),
                        highlighted = isShift,
                        onClick = { isShift = !isShift }
                    )
                    "zxcvbnm".forEach { ch ->
                        KbKey(ch.toString(), Modifier.width(keyWidth), enabled = enabled(ch), bold = false, onInput = onInput, upperCase = isShift)
                    }
                    // 删除键
                    KbSpecial(
                        label = "删",
                        modifier = Modifier.width(keyWidth * 1.5f + gap / 2),
                        accented = true,
                        onClick = onDelete
                    )
                }
                // 第4行：空格 确定
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // 空格键（占据剩余宽度）
                    KbSpecial("space", Modifier.weight(1f), onClick = { onInput(" ") })
                    // 确定键（占据 2.5 键宽，蓝色加粗）
                    KbSpecial("确定", Modifier.width(keyWidth * 5 / 2), highlighted = true, onClick = onConfirm)
                }
            }
        }
    }
}

/** Whether a letter key is on the word's whitelist; case and Shift do not matter. */
internal fun Char.enabled(whitelist: Set<Char>, @Suppress("UNUSED_PARAMETER") isShift: Boolean): Boolean =
    whitelist.contains(lowercaseChar())

/**
 * Centering via spacedBy splits leftover width evenly for rows narrower than the full width: the
 * nine-key row at k = 32.4dp, g = 4dp is 323.6dp, leaving 18.2dp on each side of a 360dp row.
 */
@Composable
private fun KbRow(spacing: Dp, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        content()
    }
}

/** 字母键
 *  白名单内：白底深色字 + 点击上屏
 *  白名单外：灰底灰字 + 不可点
 */
@Composable
internal fun KbKey(label: String, modifier: Modifier, enabled: Boolean, bold: Boolean, onInput: (String) -> Unit, upperCase: Boolean) {
    // Only the enabled flag picks the key's look; bold and upperCase affect only the label.
    val bgColor = if (enabled) Color.White else Color(0xFFDDDDDD)
    val textColor = Color(if (enabled) 0xFF333333 else 0xFFAAAAAA)
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .then(
                if (enabled) {
                    // The same upperCase flag drives both the emitted text and the shown label, so
                    // what is typed always matches what the key displays.
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onInput(if (upperCase) label.uppercase() else label) },
                    )
                } else {
                    // A plain Modifier adds nothing through then(), so a disabled key has no click
                    // handler at all rather than an ignored one.
                    Modifier // 非白名单字母：不可点
                }
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (upperCase) label.uppercase() else label,
            color = textColor,
            fontSize = 16.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/** 功能控制键（删除、确定、Shift、空格） */
@Composable
internal fun KbSpecial(label: String, modifier: Modifier, highlighted: Boolean = false, accented: Boolean = false, onClick: () -> Unit) {
    // highlighted is checked first; the two flags give the same background, so setting both looks
    // the same as setting either one.
    val bgColor = when {
        highlighted -> Color(0xFF2E7BFF) // 确定
        accented -> Color(0xFF2E7BFF)    // 删除
        else -> Color(0xFFCECECE)        // 功能灰色
    }
    // Text turns white whenever either flag is set, matching the filled background.
    val textColor = if (!highlighted && !accented) Color(0xFF333333) else Color.White
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Size depends on label length: "删" is one character and gets 18sp, while "Shift", "space"
        // and "确定" get 14sp.
        Text(
            text = label,
            color = textColor,
            fontSize = if (label.length > 1) 14.sp else 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
