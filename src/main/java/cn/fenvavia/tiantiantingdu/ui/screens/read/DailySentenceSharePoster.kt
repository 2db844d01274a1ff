package cn.fenvavia.tiantiantingdu.ui.screens.read

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage

/**
 * The daily sentence as a share poster: the card (background, date, English, Chinese, tag) in a
 * dialog, with a share button that hands the sentence to the system share sheet.
 * [quotePublish] is the issue number; 0 shows none.
 */
@Composable
fun DailySentenceSharePoster(
    quoteEn: String,
    quoteCn: String,
    quoteTag: String,
    quoteBgUrl: String,
    quoteDay: String,
    quoteMonth: String,
    quotePublish: Int,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(modifier = Modifier.fillMaxWidth().height(360.dp)) {
                if (quoteBgUrl.isNotEmpty()) {
                    AsyncImage(model = quoteBgUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color(0xFF8FBEFF), Color(0xFF4A8FE8), Color(0xFF2E7BFF)))))
                }
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.35f)))))
                Column(modifier = Modifier.align(Alignment.TopEnd).padding(20.dp), horizontalAlignment = Alignment.End) {
                    Text(quoteDay, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Light)
                    Text(quoteMonth, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Light)
                    if (quotePublish > 0) Text("No.$quotePublish", color = Color.White, fontSize = 12.sp)
                }
                Column(
                    modifier = Modifier.align(Alignment.BottomStart).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (quoteTag.isNotEmpty()) Text("#$quoteTag", color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp)
                    Text(quoteEn, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    if (quoteCn.isNotEmpty()) Text(quoteCn, color = Color.White.copy(alpha = 0.95f), fontSize = 13.sp)
                    Text("天天听读 · 每日一句", color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp)
                }
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "关闭",
                    modifier = Modifier.weight(1f).clickable { onDismiss() }.padding(vertical = 14.dp),
                    color = Color(0xFF666666), fontSize = 15.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
                Text(
                    "分享",
                    modifier = Modifier.weight(1f).clickable {
                        val text = listOf(quoteEn, quoteCn).filter { it.isNotEmpty() }.joinToString("\n")
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                        context.startActivity(Intent.createChooser(send, "分享每日一句"))
                    }.padding(vertical = 14.dp),
                    color = Color(0xFF2E7BFF), fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        }
    }
}
