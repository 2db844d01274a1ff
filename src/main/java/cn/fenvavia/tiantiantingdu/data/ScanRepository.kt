/*
 * Maps each textbook action of the scan-reading screens to one request through ApiClient.
 * ApiClient raises any non-zero envelope code, so callers get either data or an exception. Reads
 * unwrap the envelope's possibly null data. Writes parse the answer as EmptyResponse and ignore
 * it. OCR chains an image upload to a recognition call using the returned guid.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.model.OcrResp
import cn.fenvavia.tiantiantingdu.data.model.ScanPagedResponse
import cn.fenvavia.tiantiantingdu.data.model.ScanTextbookItem
import cn.fenvavia.tiantiantingdu.data.model.TextbookContentResp
import cn.fenvavia.tiantiantingdu.data.model.UploadResponse
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.data.net.ApiException

/**
 * 拍读（我的教材）接口：列表、详情、新增、修改标题与封面、图片上传与 OCR、删除、申诉。
 * Every call throws on a failed answer, so the screens' catch blocks show the server's message.
 */
object ScanRepository {

    /** 我的教材列表（一页取全） */
    suspend fun getMyTextbooks(): List<ScanTextbookItem> =
        ApiClient.post<ScanPagedResponse>("/textbook/GetMyPageList", mapOf("PageIndex" to 1, "PageSize" to 100))
            .data?.data.orEmpty()

    /** 教材详情：标题与单元 → 页 → 句子 */
    suspend fun getTextbookInfo(guid: String): TextbookContentResp? =
        ApiClient.post<TextbookContentResp>("/textbook/GetMyTextBookInfo", mapOf("guid" to guid)).data

    /** 新增教材：每行一句，放进给定的单元和页 */
    suspend fun addTextbook(
        title: String,
        unitName: String?,
        pageName: String?,
        sentences: String,
        grade: Int? = null,
        semester: Int? = null,
    ) {
        ApiClient.post<EmptyResponse>("/textbook/AddMyTextBook", mapOf(
            "title" to title, "unit_name" to unitName, "page_name" to pageName, "sentences" to sentences,
            "grade" to grade, "semester" to semester,
        ))
    }

    /** 修改教材：null 的字段不改 */
    suspend fun updateTextbook(guid: String, title: String?, fkBookId: String?, coverUrlFilepath: String?) {
        // ApiClient uses a default Gson, which leaves out map entries whose value is null. A null
        // argument is therefore omitted from the body rather than sent as null; for example,
        // editTitle sends only guid and title.
        ApiClient.post<EmptyResponse>("/textbook/UpdateMyTextBook", mapOf(
            "guid" to guid, "title" to title, "fk_book__id" to fkBookId, "cover_url_filepath" to coverUrlFilepath,
        ))
    }

    suspend fun editTitle(guid: String, title: String) = updateTextbook(guid, title, null, null)

    suspend fun editCover(guid: String, coverUrl: String) = updateTextbook(guid, null, null, coverUrl)

    /** 上传图片（封面与 OCR 原图） */
    suspend fun uploadImage(bytes: ByteArray): UploadResponse? =
        ApiClient.upload<UploadResponse>("/Upload/UploadFile", bytes, "image.png", "image/png", UploadResponse::class.java).data

    /** 图片文字识别，返回识别出的文字（每行一句） */
    suspend fun ocrRecognize(bytes: ByteArray): String? {
        val upload = uploadImage(bytes) ?: throw ApiException("图片上传失败")
        // An upload answer without a guid is raised as an ApiException, so screens show it like
        // any other failed call.
        val guid = upload.guid ?: throw ApiException("图片上传失败")
        // Gives null when the recognition answer has no data or no text.
        return ApiClient.post<OcrResp>("/textbook/OcrRecognize", mapOf("ImageGuid" to guid)).data?.textResult
    }

    suspend fun deleteTextbook(guid: String) {
        ApiClient.post<EmptyResponse>("/textbook/DeleteMyTextBook", mapOf("guid" to guid))
    }

    suspend fun deleteSentence(guid: String) {
        // Sentences have their own endpoint and are deleted by the sentence's guid, not the
        // textbook's.
        ApiClient.post<EmptyResponse>("/textbook_uint_page_sentence/Delete", mapOf("guid" to guid))
    }

    /** 审核未通过 / 已屏蔽的教材申诉 */
    suspend fun submitAppeal(guid: String, reason: String) {
        // As with the other writes, success is judged only by the envelope code.
        ApiClient.post<EmptyResponse>("/textbook/SubmitAppeal", mapOf("guid" to guid, "reason" to reason))
    }
}
