/*
 * Posts a tag to the AI-article GetList endpoint and returns the parsed article list, decoded
 * through a Gson TypeToken.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.SyncArticalItem
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.data.net.ApiResponseTyped
import com.google.gson.reflect.TypeToken

object SyncArticalRepository {

    suspend fun getList(tag: String): List<SyncArticalItem> {
        val type = object : TypeToken<List<SyncArticalItem>>() {}.type
        val params = mapOf("Tag" to tag)
        val resp: ApiResponseTyped<List<SyncArticalItem>> =
            ApiClient.post("/book_unit_word_ai_article/GetList", params, type)
        // A missing data field becomes an empty list, never null.
        return resp.data ?: emptyList()
    }
}
