/*
 * Fetches book categories and per-category item lists through ApiClient.post, using Gson
 * TypeTokens so the generic response data is deserialized into concrete types.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.BookItemModel
import cn.fenvavia.tiantiantingdu.data.model.BookPagedResponse
import cn.fenvavia.tiantiantingdu.data.model.BookTypeModel
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.data.net.NetworkError
import com.google.gson.reflect.TypeToken

/**
 * 有声书分类 + 书目列表仓库：经 ApiClient 请求，返回强类型 List。
 *
 * - 分类：POST /book/GetBookTypes，空体，data 为数组。
 * - 书目：有声书 isCourse=false → POST /book/GetPages；
 *   视频课 isCourse=true → POST /video_course/GetList，带 (PageIndex=1, PageSize=200)。
 *   两者入参键均为 class_guid。
 */
object BookRepository {

    /** 取有声书分类；data 为空时返回空列表 */
    suspend fun getBookTypes(): List<BookTypeModel> {
        // An anonymous TypeToken subclass keeps the List element type that erasure would drop, so
        // Gson builds BookTypeModel instances.
        val type = object : TypeToken<List<BookTypeModel>>() {}.type
        return ApiClient.post<List<BookTypeModel>>("/book/GetBookTypes", null, type)
            .data ?: emptyList()
    }

    /**
     * 书目列表入参：class_guid
     * isCourse=true 走 /video_course/GetList（PageIndex=1, PageSize=200），否则走 /book/GetPages。
     */
    suspend fun getPages(categoryGuid: String, isCourse: Boolean): List<BookItemModel> {
        // A blank category short-circuits to an empty list without any network call.
        if (categoryGuid.isEmpty()) return emptyList()
        val params = mutableMapOf<String, Any>("class_guid" to categoryGuid)
        val path = when {
            isCourse -> {
                params["PageIndex"] = 1
                params["PageSize"] = 200
                "/video_course/GetList"
            }
            else -> "/book/GetPages"
        }
        val type = object : TypeToken<BookPagedResponse>() {}.type
        // Unlike getBookTypes, a null data field here is an error: a NetworkError of type
        // InvalidResponse is thrown rather than an empty list returned.
        val paged = ApiClient.post<BookPagedResponse>(path, params, type).data
            ?: throw NetworkError(NetworkError.Type.InvalidResponse, "书籍列表解析失败")
        return paged.items
    }
}
