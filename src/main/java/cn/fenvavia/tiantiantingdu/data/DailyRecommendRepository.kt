/*
 * Wraps the daily-recommendation and sentence-follow endpoints: GETs for today's item, recent
 * sentences and paged follow lists, and POSTs to bump a follow count and toggle a like. The paged
 * list calls check that both data and its list are present, and throw PaginationSafetyException
 * when either is missing. The "all" variants pass them to collectFollowPages. That function walks
 * pages from 1 at size 100, drops duplicate guids, and asks FullPaginationPolicy when to stop.
 * Failures of the follow-count increment are swallowed except cancellation, while failures of the
 * like toggle propagate.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.ui.screens.read.DailyRecommendPayload
import cn.fenvavia.tiantiantingdu.ui.screens.read.FollowItem
import cn.fenvavia.tiantiantingdu.ui.screens.read.FollowListResp
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import java.util.concurrent.CancellationException

object DailyRecommendRepository {
    suspend fun getToday(): DailyRecommendPayload? {
        val type = object : TypeToken<DailyRecommendPayload>() {}.type
        val r = ApiClient.get<DailyRecommendPayload>("/daily_recommend/GetToday", type)
        return r.data
    }

    /**
     * The days value goes into the query string as an int; a null data field becomes an empty
     * list.
     */
    suspend fun getRecentSentences(days: Int = 7): List<DailyRecommendPayload> {
        val type = object : TypeToken<List<DailyRecommendPayload>>() {}.type
        val r = ApiClient.get<List<DailyRecommendPayload>>(
            "/daily_recommend/GetRecentSentences?days=$days",
            type
        )
        return r.data ?: emptyList()
    }

    suspend fun incrementFollowCount(sentenceGuid: String, recommendDate: String) {
        val type = object : TypeToken<EmptyResponse>() {}.type
        // Failures are ignored; only cancellation is propagated.
        try {
            ApiClient.post<EmptyResponse>(
                "/daily_recommend/IncrementFollowCount",
                mapOf(
                    "SentenceGuid" to sentenceGuid,
                    "RecommendDate" to recommendDate
                ),
                type
            )
        } catch (e: CancellationException) {
            // Rethrowing here keeps coroutine cancellation from being swallowed by the general
            // Exception catch below.
            throw e
        } catch (e: Exception) {
        }
    }

    suspend fun followList(
        sentenceGuid: String,
        recommendDate: String,
        pageIndex: Int = 1,
        pageSize: Int = 100
    ): FollowListResp {
        val type = object : TypeToken<FollowListResp>() {}.type
        // The guid and date are URL-encoded as UTF-8, so reserved characters cannot break the
        // query string.
        val r = ApiClient.get<FollowListResp>(
            "/DailySentenceFollow/List?sentenceGuid=${URLEncoder.encode(sentenceGuid, "UTF-8")}" +
                "&recommendDate=${URLEncoder.encode(recommendDate, "UTF-8")}" +
                "&pageIndex=$pageIndex&pageSize=$pageSize",
            type
        )
        // A null data field and a null list both throw, so callers always receive a non-null list.
        val data = r.data ?: throw PaginationSafetyException("跟读列表数据异常，请重试")
        if (data.list == null) throw PaginationSafetyException("跟读列表数据异常，请重试")
        return data
    }

    suspend fun allFollowList(
        sentenceGuid: String,
        recommendDate: String
    ): FollowListResp = collectFollowPages { pageIndex, pageSize ->
        followList(sentenceGuid, recommendDate, pageIndex, pageSize)
    }

    suspend fun myFollowList(
        sentenceGuid: String,
        recommendDate: String,
        pageIndex: Int = 1,
        pageSize: Int = 100
    ): FollowListResp {
        val type = object : TypeToken<FollowListResp>() {}.type
        val r = ApiClient.get<FollowListResp>(
            "/DailySentenceFollow/MyList?sentenceGuid=${URLEncoder.encode(sentenceGuid, "UTF-8")}&recommendDate=${URLEncoder.encode(recommendDate, "UTF-8")}&pageIndex=$pageIndex&pageSize=$pageSize",
            type
        )
        val data = r.data ?: throw PaginationSafetyException("我的跟读数据异常，请重试")
        if (data.list == null) throw PaginationSafetyException("我的跟读数据异常，请重试")
        return data
    }

    suspend fun allMyFollowList(
        sentenceGuid: String,
        recommendDate: String
    ): FollowListResp = collectFollowPages { pageIndex, pageSize ->
        myFollowList(sentenceGuid, recommendDate, pageIndex, pageSize)
    }

    /** Loads pages until the pagination policy stops, keeping items unique by guid. */
    private suspend fun collectFollowPages(
        loadPage: suspend (pageIndex: Int, pageSize: Int) -> FollowListResp
    ): FollowListResp {
        val all = mutableListOf<FollowItem>()
        // The add call returns false for a guid already seen, and that is how duplicates across
        // pages are skipped.
        val seen = linkedSetOf<String>()
        // Holds the total reported by the previous page; it is null before the first page is
        // loaded.
        var declaredTotal: Int? = null
        // Counts raw rows including duplicates. For example, a second page of 100 rows that
        // repeats 30 earlier guids raises this by 100 but adds only 70 items.
        var loadedRows = 0
        var pageIndex = 1
        while (true) {
            // The page size is fixed at 100 here, whatever default the single-page loaders
            // declare.
            val pageSize = 100
            val page = loadPage(pageIndex, pageSize)
            val rows = page.list ?: throw PaginationSafetyException("分页列表数据异常，请重试")
            loadedRows += rows.size
            var acceptedNewItems = 0
            // A row with a null or blank guid aborts the whole collection instead of being
            // skipped.
            rows.forEach { item ->
                val guid = item.guid?.takeIf { it.isNotBlank() }
                    ?: throw PaginationSafetyException("分页数据缺少有效标识，请重试")
                if (seen.add(guid)) {
                    all.add(item)
                    acceptedNewItems++
                }
            }
            if (FullPaginationPolicy.shouldStop(
                    pageIndex = pageIndex,
                    pageSize = pageSize,
                    pageItemCount = rows.size,
                    addedUniqueGuidCount = acceptedNewItems,
                    fetchedCount = loadedRows,
                    uniqueRecordCount = all.size,
                    previousExpectedTotal = declaredTotal,
                    currentExpectedTotal = page.total
                )
            ) {
                // If the last page reports no total, the count of unique items collected is used
                // instead.
                return FollowListResp(list = all, total = page.total ?: all.size)
            }
            // This page's total is kept so the policy can compare it with the next page's total.
            declaredTotal = page.total
            pageIndex++
        }
    }

    /**
     * There is no catch here, so network errors and cancellation both reach the caller.
     */
    suspend fun toggleFollowLike(guid: String) {
        val type = object : TypeToken<EmptyResponse>() {}.type
        ApiClient.post<EmptyResponse>(
            "/DailySentenceFollow/ToggleLike",
            mapOf("FollowGuid" to guid),
            type
        )
    }
}
