/*
 * Sends one answer record per call to the study log endpoint. The mode string picks the flag
 * field, which carries 1 for correct and 0 for wrong. report only calls reportChecked and discards
 * its result. reportChecked checks the ids, resolves the field, posts the body and turns any
 * thrown exception into false.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studygames

import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken

/**
 * 向端点 `/study_record_log/AddUpdateToLog` 上报一条答题记录。
 *
 * Body 格式：
 * ```json
 * {
 *   "fk_book__id": <bookId>,
 *   "fk_book_unit_word_detail__id": <detailId>,
 *   "satype": "<模式>",
 *   "<对应字段>": 1 或 0
 * }
 * ```
 *
 * 静默容错：忽略一切异常。
 * 由调用端决定是否需要反馈。
 */
object StudyGameReporter {

    /**
     * Returns null for any mode outside the nine listed, which makes reportChecked return false
     * without sending anything.
     */
    private fun fieldNameOf(satype: String): String? = when (satype) {
        "cn" -> "is_cn_word"
        "en" -> "is_en_word"
        "readwrite" -> "is_readwrite"
        "pursewrite" -> "is_pursewrite"
        "charwrite" -> "is_charwrite"
        "phonetic" -> "is_phonetic"
        "follow" -> "is_follow"
        "u" -> "is_u_word"
        "study" -> "is_study"
        else -> null
    }

    suspend fun report(bookId: Int, wordDetailId: Int, satype: String, isCorrect: Boolean) {
        reportChecked(bookId, wordDetailId, satype, isCorrect)
    }

    /** 返回上报是否成功；主键无效或 satype 未知时直接返回 false。 */
    suspend fun reportChecked(
        bookId: Int,
        wordDetailId: Int,
        satype: String,
        isCorrect: Boolean
    ): Boolean {
        // Non-positive ids are rejected before any network call. For example, bookId 0 returns
        // false at once.
        if (bookId <= 0 || wordDetailId <= 0) return false
        val field = fieldNameOf(satype) ?: return false
        return runCatching {
            val body = mapOf(
                "fk_book__id" to bookId,
                "fk_book_unit_word_detail__id" to wordDetailId,
                "satype" to satype,
                field to (if (isCorrect) 1 else 0)
            )
            ApiClient.post<EmptyResponse>(
                "/study_record_log/AddUpdateToLog",
                body,
                object : TypeToken<EmptyResponse>() {}.type
            )
            // true means only that post returned without throwing, because the response content is
            // never inspected.
            true
        }.getOrElse {
            false
        }
    }
}
