/*
 * Builds parts of the unit study screen in Compose. Each sentence row stacks the English line over
 * the Chinese line. Each line goes through coverIf with its own mask flag, and taps go back
 * through a callback the caller supplies. The footer button and the page selector call
 * UnitStudyViewModel directly, so this code holds no state of its own.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the page's guid reaches switchReadPage, and the rest of the ReadPage is ignored.
 */
internal fun onReadPageSelected(
  model: UnitStudyViewModel,
  page: ReadPage,
) = model.switchReadPage(page.guid)

@Composable
internal fun SentenceRow(
  sentence: ReadSentence,
  isActive: Boolean,
  maskEnglish: Boolean,
  maskChinese: Boolean,
  onClick: () -> Unit,
) {
  val lightGray = Color(0xFFDEDEDE)
  Box(modifier = Modifier.fillMaxWidth()) {
    // With indication set to null the row takes taps without a ripple, and remember keeps one
    // interaction source across recompositions.
    Column(
      modifier =
        Modifier
          .fillMaxWidth()
          .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick,
          )
          .padding(vertical = 16.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // orEmpty shows a null name as blank text. Only this English line changes color with
      // isActive, so it alone marks the current sentence.
      Text(
        text = sentence.name_en.orEmpty(),
        modifier = Modifier.fillMaxWidth().coverIf(maskEnglish),
        color = if (isActive) Color(0xFF1592FF) else Color.Black,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
      )
      Text(
        text = sentence.name_cn.orEmpty(),
        modifier = Modifier.fillMaxWidth().coverIf(maskChinese),
        color = Color(0xFF666666),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
      )
    }
    // This 1dp divider is drawn after the Column in the same Box and aligned to the bottom, so it
    // overlays the row without adding height.
    Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(1.dp).background(lightGray))
  }
}

@Composable
internal fun LearnWordsFooter(model: UnitStudyViewModel) {
  // navigationBarsPadding comes after background, so the white fill reaches under the system
  // navigation bar while the button stays above it.
  Box(
    modifier = Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(vertical = 12.dp),
    contentAlignment = Alignment.Center,
  ) {
    // clip comes before background and clickable, so both the fill and the touch area follow the
    // pill shape. A 99dp radius is more than half the 44dp height, which gives fully round ends.
    Box(
      modifier =
        Modifier.width(200.dp).height(44.dp).clip(RoundedCornerShape(99.dp))
          .background(Color(0xFF1592FF)).clickable { model.handleStartStudy() },
      contentAlignment = Alignment.Center,
    ) {
      Text(text = "开始学习", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)
    }
  }
}

// Blank space after the last sentence, so it can scroll clear of the footer bar.
@Composable
internal fun EmptyFooter() {
  Spacer(modifier = Modifier.height(24.dp))
}
