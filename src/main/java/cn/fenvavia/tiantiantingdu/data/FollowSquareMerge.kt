package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.ui.screens.read.FollowItem
import cn.fenvavia.tiantiantingdu.ui.screens.read.FollowListResp

fun mergeFollowSquare(
    publicResponse: FollowListResp?,
    mineResponse: FollowListResp?
): FollowSquareData {
    val publicList = publicResponse?.list.orEmpty()
    // Items without a guid cannot be matched. With duplicate guids, the last one wins.
    val publicByGuid = publicList.mapNotNull { item ->
        item.guid?.let { guid -> guid to item }
    }.toMap()

    val mineMergedList = mineResponse?.list.orEmpty().map { mine ->
        val base = mine.guid?.let { publicByGuid[it] }
        // Non-null fields from my entry override the public copy. Null fields keep the public
        // value.
        if (base != null) {
            base.copy(
                is_mine = true,
                sentence_guid = mine.sentence_guid ?: base.sentence_guid,
                recommend_date = mine.recommend_date ?: base.recommend_date,
                ref_text = mine.ref_text ?: base.ref_text,
                e_audit_status = mine.e_audit_status ?: base.e_audit_status,
                audit_reason = mine.audit_reason ?: base.audit_reason
            )
        } else {
            mine.copy(is_mine = true)
        }
    }

    val mineGuids = mineMergedList.mapNotNull { it.guid }.toSet()
    // My items come first. Public items already among mine are dropped, but public items without a
    // guid are always kept.
    val listWithMine = mineMergedList + publicList.filter { item ->
        item.guid?.let { it !in mineGuids } ?: true
    }

    val total = when {
        publicResponse != null -> {
            // 公共 total 加上我的作品中审核状态不为 1 的条数
            val inflight = mineMergedList.count { item ->
                item.e_audit_status != 1
            }
            (publicResponse.total ?: publicList.size) + inflight
        }
        mineResponse != null -> mineResponse.total ?: mineMergedList.size
        else -> mineMergedList.size
    }

    return FollowSquareData(items = listWithMine, totalCount = total)
}
