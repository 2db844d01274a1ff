package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 12dp spacer used as an item of the study record list. */
@JvmField
val lambda1: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(12.dp))
}
