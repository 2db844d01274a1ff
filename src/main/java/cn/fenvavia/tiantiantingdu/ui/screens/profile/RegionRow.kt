/*
 * Draws a clickable region row whose label shows the chosen province, city and district, or a
 * placeholder. Tapping anywhere on the row only sets showRegion to true. The three region states
 * are only read here, so whatever code observes showRegion must fill them in.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 省市区选择行。 */
@Composable
internal fun RegionRow(
    showRegion: MutableState<Boolean>,
    province: MutableState<String>,
    city: MutableState<String>,
    district: MutableState<String>,
) {
    // The remembered click lambda keeps one instance across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = remember { { showRegion.value = true } },
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            Icons.Default.LocationOn,
            null,
            tint = Color(0xFF1592FF),
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.size(4.dp))
        // Only province decides between placeholder and value. With province A, city B and
        // district C the label reads "A B C", while an empty province shows the placeholder and
        // its lighter color even if city or district are set. weight(1f) gives the text the space
        // left between the two icons, and the text is cut to one ellipsized line.
        Text(
            text = if (province.value.isEmpty()) {
                "请选择省/市/区县"
            } else {
                "${province.value} ${city.value} ${district.value}"
            },
            fontSize = 14.sp,
            color = if (province.value.isEmpty()) Color(0xFFBBBBBB) else Color(0xFF1A1A1A),
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            tint = Color(0xFFBBBBBB),
            modifier = Modifier.size(16.dp),
        )
    }
}
