/*
 * Shows a word-learning screen as a centered card over a dimmed full-screen backdrop, with a close
 * mark below the card. The close mark and the screen's own exit callback share one wrapper, which
 * stops word audio through WordPlaybackCoordinator and then calls onClose. The card's view model
 * is keyed by the word GUID.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator

@Composable
fun WordLearningCenterPopup(wordGuid: String, bookId: String, onClose: () -> Unit) {
    // Stop any word audio before the popup goes away
    val close: () -> Unit = remember(onClose) {
        {
            // Audio is cancelled before onClose runs, so it stops even if closing removes this
            // popup from composition.
            WordPlaybackCoordinator.cancelAll()
            onClose()
        }
    }
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.58f)), contentAlignment = Alignment.Center) {
        // The card uses 92% of the available width, capped at 350dp; on a 360dp-wide screen that
        // gives 331.2dp.
        val popupWidth = minOf(350.dp, maxWidth * 0.92f)
        // The height is 82% of the available height, capped at 560dp; on an 800dp-tall screen
        // 656dp is capped to 560dp.
        val popupHeight = minOf(560.dp, maxHeight * 0.82f)
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier.width(popupWidth).height(popupHeight)
                    .shadow(20.dp, RoundedCornerShape(12.dp))
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White),
            ) {
                // Keying by wordGuid gives each word its own view model in the owning store, so
                // one word's state does not carry over to another word.
                val learningViewModel = viewModel<WordLearningViewModel>(key = "wordlookup_$wordGuid")
                // Exits from inside the screen also go through close, so the audio is stopped
                // there too.
                WordLearningScreen(
                    wordGuid = wordGuid,
                    mode = "study",
                    bookId = bookId,
                    isModal = true,
                    onExit = close,
                    viewModel = learningViewModel,
                )
            }
            // With indication set to null, a tap on the close mark shows no ripple.
            val interaction = remember { MutableInteractionSource() }
            Text("×", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(interactionSource = interaction, indication = null, onClick = close))
        }
    }
}
