/*
 * Draws a full-width header with a back arrow at the start edge and a title centred over the bar,
 * with its background reaching up behind the status bar. Tapping the arrow runs onBack, which pops
 * the Router unless the caller passes its own handler.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.Router

@Composable
fun DetailTopBar(
    title: String,
    fontSize: Int = 16,
    backgroundColor: Color = Color.White,
    titleColor: Color = Color(0xFF1A1A1A),
    iconColor: Color = Color(0xFF1A1A1A),
    onBack: () -> Unit = { Router.pop() },
) {
    // Background is applied before the status bar padding, so the colour fills the inset area too.
    // Height comes after the padding, so the total height is the status bar inset plus 44dp.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(backgroundColor)
                .statusBarsPadding()
                .height(44.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The clickable comes after the 12dp start padding and the 28dp size, so only the icon
        // itself responds to taps. The auto-mirrored arrow flips in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = "返回",
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 12.dp)
                    .size(28.dp)
                    .clickable { onBack() },
            tint = iconColor,
        )
        // The title is centred within the whole Box, not in the space to the right of the arrow.
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = titleColor,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
