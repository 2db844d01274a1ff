/*
 * Holds a list of FollowItem entries alongside a separate total count.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.ui.screens.read.FollowItem

data class FollowSquareData(
    val items: List<FollowItem>,
    val totalCount: Int
)
