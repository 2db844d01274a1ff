/*
 * Fetches sentence-follow textbook data by posting to API endpoints through ApiClient. Each call
 * builds a Gson TypeToken so the generic payload can be parsed, then returns the response's data
 * field.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.FollowSubChapter
import cn.fenvavia.tiantiantingdu.data.model.SentenceFollowTextbook
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken

object SentenceFollowRepository {

    /**
     * 获取图书信息
     * 接口参数 fk_book__id = bookId
     */
    suspend fun getBookInfo(bookId: Int): SentenceFollowTextbook? {
        // An anonymous TypeToken subclass keeps the generic type at runtime for parsing.
        val type = object : TypeToken<SentenceFollowTextbook>() {}.type
        return ApiClient.post<SentenceFollowTextbook>(
            "/book/GetInfo",
            mapOf("fk_book__id" to bookId),
            type
        ).data
    }

    /**
     * 获取 我的图书信息
     */
    suspend fun getMyTextbookInfo(guid: String): SentenceFollowTextbook? {
        val type = object : TypeToken<SentenceFollowTextbook>() {}.type
        return ApiClient.post<SentenceFollowTextbook>(
            "/textbook/GetMyTextBookInfo",
            mapOf("guid" to guid),
            type
        ).data
    }

    /** 获取指定单元的所有分页 */
    suspend fun getUnitPages(bookId: Int, unitId: Int): List<FollowSubChapter> {
        val type = object : TypeToken<List<FollowSubChapter>>() {}.type
        val response = ApiClient.post<List<FollowSubChapter>>(
            "/textbook_uint_page/GetList",
            mapOf("item" to mapOf("fk_book__id" to bookId, "fk_textbook_uint__id" to unitId)),
            type
        )
        // A null data field becomes an empty list, so this method never returns null.
        return response.data.orEmpty()
    }
}
