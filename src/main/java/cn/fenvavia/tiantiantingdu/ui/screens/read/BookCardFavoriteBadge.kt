package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.data.model.BookItemModel

/** 评分角标内容：心形图标 + 保留一位小数的评分 */
internal fun BookCardFavoriteBadge(book: BookItemModel): @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Favorite,
        contentDescription = null,
        modifier = Modifier.size(8.dp),
        tint = Color.White
    )
    Text(
        text = "%.1f".format(book.ratingScore),
        style = BadgeTextStyle,
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
        fontSize = 10.sp
    )
}
