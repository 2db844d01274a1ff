/*
 * Each call posts a parameter map to one book endpoint through ApiClient.post, passing a Gson
 * TypeToken so the full generic type, such as a List of chapters, is known at runtime.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken

object BookDetailRepository {
    suspend fun getBookDetail(bookGuid: String?): BookDetailModel? {
        val params = mapOf("guid" to bookGuid)
        return ApiClient.post<BookDetailModel>("/book/GetBookDetail", params, object : TypeToken<BookDetailModel>() {}.type).data
    }

    suspend fun getBookChapters(bookGuid: String?): List<BookChapter> {
        // Unlike the other calls, the guid is nested inside an item map. A null data result
        // becomes an empty list.
        val params = mapOf("item" to mapOf("guid" to bookGuid))
        return ApiClient.post<List<BookChapter>>("/book/GetBookChapters", params, object : TypeToken<List<BookChapter>>() {}.type).data ?: emptyList()
    }

    suspend fun addToBookShelf(bookGuid: String?) {
        // The response is discarded, and the shelf type is always sent as 1.
        val params = mapOf("fk_book__guid" to bookGuid, "e_book_shelf_type" to 1)
        ApiClient.post<EmptyResponse>("/book/AddToBookShelf", params, object : TypeToken<EmptyResponse>() {}.type)
    }

    suspend fun getBookParagraphes(articleGuid: String?): ArticleBookDetail? {
        val params = mapOf("guid" to articleGuid)
        return ApiClient.post<ArticleBookDetail>("/book/GetBookparagraphes", params, object : TypeToken<ArticleBookDetail>() {}.type).data
    }
}
