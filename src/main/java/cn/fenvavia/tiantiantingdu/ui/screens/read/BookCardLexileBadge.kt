package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.data.model.BookItemModel

/** 分级角标内容：书本图标 + 文字「蓝思」与 lexileLabel */
internal fun BookCardLexileBadge(book: BookItemModel): @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Book,
        contentDescription = null,
        modifier = Modifier.size(8.dp),
        tint = Color.White
    )
    Text(
        text = "蓝思" + book.lexileLabel,
        style = BadgeTextStyle,
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
        fontSize = 9.sp
    )
}
