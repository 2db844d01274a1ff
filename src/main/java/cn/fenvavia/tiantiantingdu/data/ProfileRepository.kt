/*
 * Sends profile changes to the server: it uploads an image file and updates a user's nickname,
 * avatar or both. The three edit functions share one endpoint and differ only in the request body,
 * where the update_nickname and update_avatar flags say which supplied fields apply.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.model.UploadResponse
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken

object ProfileRepository {
    suspend fun uploadImage(bytes: ByteArray?, fileName: String?, mimeType: String?): UploadResponse {
        // The anonymous TypeToken subclass keeps the generic type at runtime for Gson parsing;
        // only the response's data field is returned.
        val type = object : TypeToken<UploadResponse>() {}.type
        return ApiClient.upload<UploadResponse>("/Upload/UploadFile", bytes, fileName, mimeType, type).data
    }

    suspend fun editNickname(guid: String?, nickname: String?) {
        updateProfile(
            mapOf(
            "guid" to guid,
            "nickname" to nickname,
            "update_nickname" to true,
            "update_avatar" to false
            )
        )
    }

    suspend fun editAvatar(guid: String?, imageUrl: String?) {
        updateProfile(
            mapOf(
            "guid" to guid,
            "image_url" to imageUrl,
            "update_nickname" to false,
            "update_avatar" to true
            )
        )
    }

    suspend fun editAvatarNickName(guid: String?, nickname: String?, imageUrl: String?) {
        updateProfile(
            mapOf(
                "guid" to guid,
                "nickname" to nickname,
                "image_url" to imageUrl,
                "update_nickname" to true,
                "update_avatar" to true
            )
        )
    }

    /**
     * The parsed EmptyResponse is discarded, so nothing is returned to callers.
     */
    private suspend fun updateProfile(body: Map<String, Any?>) {
        val type = object : TypeToken<EmptyResponse>() {}.type
        ApiClient.post<EmptyResponse>("/user/EditAvatarNickName", body, type)
    }
}
