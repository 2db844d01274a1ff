/*
 * Draws the app's bottom navigation as a rounded, shadowed pill holding four tabs from the fixed
 * items list. The caller owns the selection: selectedTab decides which tab shows its filled icon
 * and the primary colour, and a tap on any other tab reports that tab through onSelect. Sizes come
 * from responsive.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.ui.responsive.responsive
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * Order here is the on-screen left-to-right order. Each entry pairs a tab with its label, its
 * unselected outlined icon and its selected filled icon.
 */
private val items = listOf(
    TabItem(AppState.Tab.Read, "阅读", Icons.Outlined.Book, Icons.Filled.Book),
    TabItem(AppState.Tab.Bookshelf, "收藏", Icons.AutoMirrored.Outlined.LibraryBooks, Icons.AutoMirrored.Filled.LibraryBooks),
    TabItem(AppState.Tab.Vocabulary, "生词本", Icons.AutoMirrored.Outlined.MenuBook, Icons.AutoMirrored.Filled.MenuBook),
    TabItem(AppState.Tab.Profile, "我的", Icons.Outlined.Person, Icons.Filled.Person)
)

/** 底部 Tab —— 宽屏限制内宽，图标高度随断点自适应 */
@Composable
fun CustomTabBar(
    selectedTab: AppState.Tab,
    onSelect: (AppState.Tab) -> Unit
) {
    val height = responsive(56.dp, 64.dp)
    val iconH = responsive(22.dp, 26.dp)
    val labelSp = responsive(10.sp, 12.sp)
    // When the 4000.dp value applies, the cap is wider than typical screens, so fillMaxWidth alone
    // sets the width.
    val maxWidth = responsive(4000.dp, 600.dp, 640.dp)

    // widthIn comes before fillMaxWidth, so filling stops at maxWidth. The 14.dp padding is
    // applied inside that width, which narrows the visible pill. For example, a 600.dp cap leaves
    // a 572.dp bar.
    Surface(
        modifier = Modifier
            .widthIn(max = maxWidth)
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .height(height),
        shape = RoundedCornerShape(Theme.radiusPill),
        color = Theme.cardBackground,
        shadowElevation = 10.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every column has weight 1f, so each of the four tabs gets a quarter of the row. That
            // leaves SpaceEvenly no spare space to share.
            items.forEach { item ->
                val selected = selectedTab == item.tab
                // remember is keyed by call position in this loop. This works because items never
                // changes size or order, so each tab keeps its own interaction source.
                val ix = remember { MutableInteractionSource() }
                // indication = null removes the press ripple. Tapping the current tab does
                // nothing, so onSelect only fires when the selection changes.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .height(height)
                        .clickable(
                            interactionSource = ix,
                            indication = null
                        ) { if (!selected) onSelect(item.tab) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // selected drives the icon, tint, label weight and label colour together, so
                    // all four switch at once.
                    Icon(
                        imageVector = if (selected) item.iconSelected else item.icon,
                        contentDescription = item.title,
                        modifier = Modifier.height(iconH),
                        tint = if (selected) Theme.primary else Theme.textTertiary
                    )
                    // Fixed 3.dp gap between the icon and the label, the same at every breakpoint.
                    Box(Modifier.height(3.dp))
                    Text(
                        item.title,
                        fontSize = labelSp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (selected) Theme.primary else Theme.textTertiary
                    )
                }
            }
        }
    }
}
