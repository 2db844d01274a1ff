/*
 * Wraps the follow-read work endpoints as suspend calls on ApiClient. Each call builds a query
 * string or a field map, then unwraps the data field of the typed response. The methods differ in
 * how they treat a missing payload: myWorks and workDetail throw ApiException, the list calls fall
 * back to an empty list with total 0, and the rest return null or an empty string. The object
 * keeps no state between calls, so the methods can be called in any order.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.CreateWorkRequest
import cn.fenvavia.tiantiantingdu.data.model.CreateWorkRespData
import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork
import cn.fenvavia.tiantiantingdu.data.model.SynthesizePreviewResp
import cn.fenvavia.tiantiantingdu.data.model.ToggleCollectResp
import cn.fenvavia.tiantiantingdu.data.model.ToggleLikeResp
import cn.fenvavia.tiantiantingdu.data.model.UgcAppealList
import cn.fenvavia.tiantiantingdu.data.model.UgcRestrictionState
import cn.fenvavia.tiantiantingdu.data.model.WorkListResp
import cn.fenvavia.tiantiantingdu.data.model.WorkShareInfo
import cn.fenvavia.tiantiantingdu.data.model.WorkStatusResp
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.data.net.ApiException
import cn.fenvavia.tiantiantingdu.data.net.ApiResponseTyped

/**
 * 跟读作品接口：创建作品、状态查询、社区列表、互动、发布删除、合成预览、申诉
 */
object FollowReadApi {

  /** 创建作品 */
  suspend fun createWork(req: CreateWorkRequest): String {
    // Copies every CreateWorkRequest field under the PascalCase key the endpoint expects.
    // TimelineVersion comes from the request here, whereas synthesizePreview always sends 2.
    val data = ApiClient.post<CreateWorkRespData>("/FollowRead/CreateWork", mapOf(
      "BookGuid" to req.bookGuid, "ChapterGuid" to req.chapterGuid,
      "Title" to req.title, "BookName" to req.bookName,
      "VideoUrl" to req.videoUrl, "AudioUrl" to req.audioUrl,
      "TotalScore" to req.totalScore, "Pronunciation" to req.pronunciation,
      "Fluency" to req.fluency, "Integrity" to req.integrity, "Rhythm" to req.rhythm,
      "SubtitleData" to req.subtitleData, "IsPublic" to req.isPublic,
      "PreviewVideoUrl" to req.previewVideoUrl, "Duration" to req.duration,
      "TimelineVersion" to req.timelineVersion
    ))
    // A missing payload or guid yields an empty string rather than an exception, so callers must
    // test for empty to detect failure.
    return data.data?.guid ?: ""
  }

  /** 查询作品处理状态 */
  suspend fun getWorkStatus(workGuid: String): WorkStatusResp? =
    ApiClient.get<WorkStatusResp>("/FollowRead/GetWorkStatus?workGuid=$workGuid").data

  /** 我的作品列表 */
  @Throws(ApiException::class)
  suspend fun myWorks(pageIndex: Int = 1, pageSize: Int = 10): WorkListResp {
    val wrapper: ApiResponseTyped<WorkListResp> = ApiClient.get("/FollowRead/MyWorks?pageIndex=$pageIndex&pageSize=$pageSize")
    // This call is stricter than the other list calls. A null payload and a payload with a null
    // list both raise the same ApiException, so a returned WorkListResp always has a non-null
    // list.
    val data = wrapper.data ?: throw ApiException("作品列表数据异常，请重试")
    if (data.list == null) throw ApiException("作品列表数据异常，请重试")
    return data
  }

  /** 作品广场列表 */
  suspend fun showcaseList(
    timeFilter: String,
    pageIndex: Int = 1, pageSize: Int = 20, sort: String = "hot",
  ): WorkListResp {
    val wrapper: ApiResponseTyped<WorkListResp> = ApiClient.get(
      "/FollowRead/ShowcaseList?pageIndex=$pageIndex&pageSize=$pageSize&sort=$sort&timeFilter=$timeFilter"
    )
    // When there is no payload, the caller gets an empty page with total 0 instead of an error.
    return wrapper.data ?: WorkListResp(emptyList(), 0)
  }

  /** 我的收藏列表 */
  suspend fun myCollections(pageIndex: Int = 1, pageSize: Int = 10): WorkListResp {
    val wrapper: ApiResponseTyped<WorkListResp> = ApiClient.get("/FollowRead/MyCollections?pageIndex=$pageIndex&pageSize=$pageSize")
    // Same empty-page fallback as showcaseList.
    return wrapper.data ?: WorkListResp(emptyList(), 0)
  }

  /** 作品详情 */
  suspend fun workDetail(workGuid: String): ShowcaseWork {
    val wrapper: ApiResponseTyped<ShowcaseWork> =
      ApiClient.get("/FollowRead/WorkDetail?workGuid=$workGuid")
    // Unlike the list calls, a missing detail payload is treated as an error.
    return wrapper.data ?: throw ApiException("作品详情数据异常，请重试")
  }

  /** 点赞/取消点赞 */
  suspend fun toggleLike(workGuid: String): ToggleLikeResp? =
    ApiClient.post<ToggleLikeResp>("/FollowRead/ToggleLike", mapOf("WorkGuid" to workGuid)).data

  /** 收藏/取消收藏 */
  suspend fun toggleCollect(workGuid: String): ToggleCollectResp? =
    ApiClient.post<ToggleCollectResp>("/FollowRead/ToggleCollect", mapOf("WorkGuid" to workGuid)).data

  /** 发布作品 */
  suspend fun publishWork(workGuid: String) {
    // The EmptyResponse result is discarded, so nothing is returned to the caller.
    ApiClient.post<EmptyResponse>("/FollowRead/PublishWork", mapOf("WorkGuid" to workGuid))
  }

  /** 删除作品 */
  suspend fun deleteWork(workGuid: String) {
    ApiClient.post<EmptyResponse>("/FollowRead/DeleteWork", mapOf("WorkGuid" to workGuid))
  }

  /**
   * 服务端合成预览视频
   * @param videoUrl 原课文视频URL
   * @param audioSegments 音频段
   * @param subtitles 字幕
   * @return 预览视频URL
   */
  suspend fun synthesizePreview(
    videoUrl: String,
    audioSegments: List<Map<String, Any?>>,
    subtitles: List<Map<String, Any?>>,
  ): String {
    // The timeline version is fixed at 2 for previews, and the segment and subtitle maps are sent
    // as given.
    val data = ApiClient.post<SynthesizePreviewResp>(
      "/FollowRead/SynthesizePreview",
      mapOf(
        "VideoUrl" to videoUrl,
        "AudioSegments" to audioSegments,
        "Subtitles" to subtitles,
        "TimelineVersion" to 2,
      )
    )
    // A missing payload or preview_url becomes an empty string, which the next check returns
    // unchanged.
    val url = data.data?.preview_url.orEmpty()
    return if (url.isNotEmpty() && !url.startsWith("http://") && !url.startsWith("https://")) {
      // 相对路径：拼接 API 基础地址
      val base = "https://api.example".trimEnd('/')
      // Adding a slash only when one is missing, together with trimEnd on the base, keeps exactly
      // one slash at the join.
      val path = if (url.startsWith("/")) url else "/$url"
      "$base$path"
    } else url
  }

  /** 获取作品分享信息 */
  suspend fun getWorkShareInfo(workGuid: String): WorkShareInfo? {
    val data = ApiClient.post<WorkShareInfo>("/Share/GetWorkShareInfo", mapOf("WorkGuid" to workGuid))
    return data.data
  }

  suspend fun myUgcRestrictions(): UgcRestrictionState {
    // With no payload, a default UgcRestrictionState is returned, so callers never receive null.
    val data = ApiClient.get<UgcRestrictionState>("/ugc_review/MyRestrictions").data ?: return UgcRestrictionState()
    // The flat fields take priority, and the nested mute or ban object fills only the fields that
    // are null. For example, a null mute_reason and a mute.reason of "spam" give a mute_reason of
    // "spam".
    return data.copy(
      mute_reason = data.mute_reason ?: data.mute?.reason,
      mute_expires_at = data.mute_expires_at ?: data.mute?.expires_at,
      ban_reason = data.ban_reason ?: data.ban?.reason,
      ban_expires_at = data.ban_expires_at ?: data.ban?.expires_at,
    )
  }

  suspend fun submitAppeal(targetType: String, targetGuid: String, reason: String) {
    // A blank reason, including whitespace only, is rejected locally with IllegalArgumentException
    // before any request is sent, so callers must handle this exception separately from
    // ApiException.
    if (reason.isBlank()) throw IllegalArgumentException("请填写申诉理由")
    ApiClient.post<EmptyResponse>("/ugc_review/SubmitAppeal", mapOf(
      "target_type" to targetType,
      "target_guid" to targetGuid,
      "reason" to reason,
    ))
  }

  suspend fun myAppeals(pageIndex: Int = 1, pageSize: Int = 20): UgcAppealList {
    val wrapper: ApiResponseTyped<UgcAppealList> = ApiClient.get("/ugc_review/MyAppeals?pageIndex=$pageIndex&pageSize=$pageSize")
    // A missing payload yields an empty appeal list with total 0.
    return wrapper.data ?: UgcAppealList(emptyList(), 0)
  }

}
