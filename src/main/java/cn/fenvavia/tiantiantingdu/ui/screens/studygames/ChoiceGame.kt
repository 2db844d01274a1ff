/*
 * Renders two word-quiz screens, English-to-Chinese and Chinese-to-English, each with its own
 * ChoiceGameViewModel created from a key and a language code. Each entry screen starts loading its
 * word ids once, then hands the view model to a shared container. The container collects the view
 * model's state and redraws on every change. It shows a spinner while loading, a notice when there
 * are fewer than four questions, or otherwise the current question with countdown, progress,
 * answer options and a stats footer. Option taps go to vm.selectOption, and leaving the screen
 * calls vm.onLeaveScreen; the back chevron in GameNavBar pops the Router.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studygames

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.fenvavia.tiantiantingdu.core.Router

@Composable
fun EnCnChooseScreen(wordIds: List<String>, activeWordId: String = "") {
    // Both screens use the same view model type, so the distinct key "en_cn" (versus "cn_en") is
    // what keeps them from sharing one instance in the same store owner.
    val vm: ChoiceGameViewModel = viewModel(
        key = "en_cn",
        factory = viewModelFactory { initializer { ChoiceGameViewModel("en") } },
    )
    // LaunchedEffect(Unit) runs load only when this composable first enters composition, not on
    // recomposition, so a later change to wordIds does not reload.
    LaunchedEffect(Unit) { vm.load(wordIds, activeWordId) }
    // The prompt is the word's name here; isCnToEn = false makes the prompt 32sp and the options
    // 14sp.
    ChoiceGameContainer("英汉选择", vm, showName = true, isCnToEn = false)
}

@Composable
fun CnEnChooseScreen(wordIds: List<String>, activeWordId: String = "") {
    val vm: ChoiceGameViewModel = viewModel(
        key = "cn_en",
        factory = viewModelFactory { initializer { ChoiceGameViewModel("cn") } },
    )
    LaunchedEffect(Unit) { vm.load(wordIds, activeWordId) }
    // The prompt is the translation here; isCnToEn = true makes the prompt 28sp and the options
    // 16sp.
    ChoiceGameContainer("汉英选择", vm, showName = false, isCnToEn = true)
}

@Composable
private fun ChoiceGameContainer(
    title: String,
    vm: ChoiceGameViewModel,
    showName: Boolean,
    isCnToEn: Boolean,
) {
    val s by vm.state.collectAsState()
    // onDispose fires when the container leaves composition, such as after Router.pop, so the view
    // model is told the screen was left.
    DisposableEffect(Unit) {
        onDispose { vm.onLeaveScreen() }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GameNavBar(title = title)

        // Returning from the Column lambda stops emitting further children while the nav bar
        // already emitted stays visible above the spinner.
        if (s.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Column
        }
        // This is checked before current, so with three or fewer questions only the notice is
        // shown even if a current question exists.
        if (s.questions.size < 4) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("题目不足（至少 4 题）", color = Color(0xFF999999))
            }
            return@Column
        }
        // With no current question the screen shows just the nav bar and an empty area below it.
        val q = s.current ?: return@Column

        // Top bar: countdown + progress
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Timer,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = Color(0xFF999999),
            )
            Spacer(Modifier.size(4.dp))
            Text(
                "${s.countdown}秒",
                fontSize = 12.sp,
                color = if (s.countdown <= 10) Color.Red else Color(0xFF999999),
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.weight(1f))
            // currentIndex is zero-based, so index 0 of 20 questions reads "第 1 / 20 题".
            Text(
                "第 ${s.currentIndex + 1} / ${s.questions.size} 题",
                fontSize = 12.sp,
                color = Color(0xFF999999),
            )
        }

        // This weighted spacer and the one after the options share the leftover height equally,
        // which centres the prompt and options between the top and bottom bars.
        Spacer(Modifier.weight(1f))

        val promptText = if (showName) q.word.name else q.word.translation
        Text(
            text = promptText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 0.dp),
            fontSize = if (isCnToEn) 28.sp else 32.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(30.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            q.options.forEachIndexed { idx, opt ->
                val bg = when {
                    !s.showResult -> Color(0xFFF2F3F5)
                    idx == q.correctIndex -> Color(0xFF26C0C0).copy(alpha = 0.15f)
                    idx == s.selectedIndex -> Color.Red.copy(alpha = 0.15f)
                    else -> Color(0xFFF2F3F5)
                }
                val fg = when {
                    !s.showResult -> Color(0xFF1A1A1A)
                    idx == q.correctIndex -> Color(0xFF26C0C0)
                    idx == s.selectedIndex -> Color.Red
                    else -> Color(0xFF1A1A1A)
                }
                val border = when {
                    !s.showResult -> Color.Transparent
                    idx == q.correctIndex -> Color(0xFF26C0C0)
                    idx == s.selectedIndex -> Color.Red
                    else -> Color.Transparent
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(bg)
                        .border(1.5.dp, border, RoundedCornerShape(12.dp))
                        .clickable(enabled = !s.showResult) { vm.selectOption(idx) }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = opt,
                        color = fg,
                        fontSize = if (isCnToEn) 16.sp else 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        Spacer(Modifier.weight(1f))

        // Bottom bar: stats
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The first figure is the total number of questions, not how many have been answered.
            StatItem("练习题数", "${s.questions.size}")
            StatItem("正确题数", "${s.rightCount}")
            StatItem("错误题数", "${s.wrongCount}")
            // accuracy is shown exactly as the state holds it, followed by a percent sign.
            StatItem("正确率", "${s.accuracy}%")
        }
    }
}

@Composable
fun GameNavBar(title: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.ChevronLeft,
            contentDescription = "返回",
            modifier = Modifier
                .size(28.dp)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    Router.pop()
                },
        )
        Spacer(Modifier.weight(1f))
        Text(text = title, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.weight(1f))
        // This trailing spacer matches the 28dp icon width, so the title sits centred between two
        // equal side widths.
        Spacer(Modifier.size(28.dp))
    }
}

@Composable
fun RowScope.StatItem(label: String, value: String) {
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, fontSize = 16.sp, color = Color(0xFF2E7BFF), fontWeight = FontWeight.Bold)
        Text(label, fontSize = 10.sp, color = Color(0xFF999999))
    }
}
