/*
 * Wraps the account and login endpoints as suspend calls to ApiClient.post, each building a
 * request map and passing a Gson type for the response payload. Login calls also send the device
 * id and name from DeviceInfoHelper and return just the token string. When a login response
 * carries code 10001, its data holds user_guid and a devices list, which is read into
 * DeviceLimitInfo. That data comes either from an ApiException's raw body or from a repeated login
 * through ApiClient.postRawJson. The only state is one shared Gson instance.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.core.DeviceInfoHelper
import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.model.LoginData
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.data.net.ApiException
import cn.fenvavia.tiantiantingdu.data.net.ApiResponseTyped
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.cancellation.CancellationException

object AuthRepository {
    /**
     * One Gson instance serves every JSON encode and decode here and is never reconfigured.
     */
    private val gson = Gson()

    suspend fun sendSmsCode(phone: String) {
        // The anonymous TypeToken subclass keeps the generic type at runtime so ApiClient knows
        // which payload to decode; the response is discarded, so the caller learns of failure only
        // if ApiClient.post throws.
        val type = object : TypeToken<EmptyResponse>() {}.type
        ApiClient.post<EmptyResponse>("/user/SendPhoneValidCode", mapOf("phone" to phone), type)
    }

    suspend fun smsLogin(phone: String, smsCode: String): String {
        val body = mapOf(
            "phone" to phone,
            "sms_code" to smsCode,
            "appid" to "YOUR_APP_ID",
            "device_id" to DeviceInfoHelper.getDeviceId(),
            "device_name" to DeviceInfoHelper.getDeviceName()
        )
        val type = object : TypeToken<LoginData>() {}.type
        val resp = ApiClient.post<LoginData>("/user/celphone_login", body, type)
        // A missing data object or token yields an empty string rather than null, so callers must
        // treat "" as no token.
        return resp.data?.token ?: ""
    }

    suspend fun passwordLogin(username: String, password: String): String {
        val body = mapOf(
            "username" to username,
            "password" to password,
            "fk_app__guid" to "YOUR_APP_ID",
            "device_id" to DeviceInfoHelper.getDeviceId(),
            "device_name" to DeviceInfoHelper.getDeviceName()
        )
        val type = object : TypeToken<LoginData>() {}.type
        val resp = ApiClient.post<LoginData>("/user/login", body, type)
        return resp.data?.token ?: ""
    }

    suspend fun oneClickLogin(spToken: String): String {
        val body = mapOf(
            "sp_token" to spToken,
            "appid" to "YOUR_APP_ID",
            "device_id" to DeviceInfoHelper.getDeviceId(),
            "device_name" to DeviceInfoHelper.getDeviceName()
        )
        val type = object : TypeToken<LoginData>() {}.type
        val resp = ApiClient.post<LoginData>("/user/univerify_login", body, type)
        return resp.data?.token ?: ""
    }

    suspend fun deviceList(): DeviceListData {
        val type = object : TypeToken<DeviceListData>() {}.type
        val resp = ApiClient.post<DeviceListData>("/user/device_list", null, type)
        // With no data in the response, a default-constructed DeviceListData is returned instead
        // of null.
        return resp.data ?: DeviceListData()
    }

    suspend fun kickDevice(userGuid: String, tokenGuid: String) {
        val type = object : TypeToken<EmptyResponse>() {}.type
        ApiClient.post<EmptyResponse>(
            "/user/kick_device",
            mapOf("user_guid" to userGuid, "token_guid" to tokenGuid),
            type
        )
    }

    suspend fun logout() {
        val type = object : TypeToken<EmptyResponse>() {}.type
        ApiClient.post<EmptyResponse>("/user/logout", null, type)
    }

    suspend fun phonecodeCheck(phone: String, smsCode: String) {
        val type = object : TypeToken<EmptyResponse>() {}.type
        ApiClient.post<EmptyResponse>(
            "/user/phonecode_check",
            mapOf("phone" to phone, "sms_code" to smsCode),
            type
        )
    }

    /**
     * The reason goes out as a JSON number, 1 unless the caller passes another value.
     */
    suspend fun cancelAccount(reason: Int = 1) {
        val type = object : TypeToken<EmptyResponse>() {}.type
        ApiClient.post<EmptyResponse>("/user/CancelAccount", mapOf("reason" to reason), type)
    }

    suspend fun editPassword(oldPassword: String, newPassword: String) {
        val type = object : TypeToken<EmptyResponse>() {}.type
        ApiClient.post<EmptyResponse>(
            "/user/EditPassword",
            mapOf("old_password" to oldPassword, "password" to newPassword),
            type
        )
    }

    suspend fun userActive(acode: String, requestGuid: String) {
        val type = object : TypeToken<EmptyResponse>() {}.type
        ApiClient.post<EmptyResponse>(
            "/user_activecode/Active",
            mapOf("acode" to acode, "request_guid" to requestGuid),
            type
        )
    }

    suspend fun activationStatus(requestGuid: String): Int {
        val type = object : TypeToken<Int>() {}.type
        val resp = ApiClient.post<Int>(
            "/user_activecode/GetActivationStatus",
            mapOf("request_guid" to requestGuid),
            type
        )
        // A missing data value reads as status 0, so here a real status of 0 cannot be told apart
        // from an absent one.
        return (resp as ApiResponseTyped<Int>).data ?: 0
    }

    fun parseDeviceLimitFromError(e: Throwable): DeviceLimitInfo? {
        // Any other exception type, any other code, or a missing raw body gives null. A non-null
        // result therefore always comes from a code-10001 body whose data parsed.
        if (e !is ApiException || e.code != 10001) return null
        val raw = e.rawBody ?: return null
        return parseDeviceLimitJson(raw)
    }

    /** 直接请求登录接口拿原始 JSON，code=10001 时解析 data 中的设备列表。 */
    suspend fun parseDeviceLimit(isPhone: Boolean, p1: String, p2: String): DeviceLimitInfo? {
        // Each branch sends the same fields as smsLogin or passwordLogin, so the server sees the
        // same login attempt, but the raw JSON is kept instead of being reduced to a token.
        val url = if (isPhone) "/user/celphone_login" else "/user/login"
        val body = if (isPhone) mapOf(
            "phone" to p1, "sms_code" to p2,
            "appid" to "YOUR_APP_ID",
            "device_id" to DeviceInfoHelper.getDeviceId(),
            "device_name" to DeviceInfoHelper.getDeviceName()
        ) else mapOf(
            "username" to p1, "password" to p2,
            "fk_app__guid" to "YOUR_APP_ID",
            "device_id" to DeviceInfoHelper.getDeviceId(),
            "device_name" to DeviceInfoHelper.getDeviceName()
        )
        return try {
            // A null raw response ends the call with null before any parsing.
            val raw = ApiClient.postRawJson(url, gson.toJson(body)) ?: return null
            val json = gson.fromJson(raw, Map::class.java) ?: return null
            // Gson decodes untyped JSON numbers as Double, so the code is read as Number and
            // converted, e.g. 10001.0 becomes 10001. A missing code gives null, which also fails
            // the check.
            if ((json["code"] as? Number)?.toInt() != 10001) return null
            val data = json["data"] as? Map<*, *> ?: return null
            val userGuid = data["user_guid"] as? String ?: ""
            // Entries without a string guid are dropped. A missing device_info falls back to
            // "未知设备", a missing login_time to "", and ip_address may stay null. An entry that is
            // not a JSON object fails the cast, and the catch below turns the whole result into
            // null.
            val devices = (data["devices"] as? List<*>)?.mapNotNull { item ->
                (item as Map<*, *>).let {
                    val guid = it["guid"] as? String ?: return@mapNotNull null
                    DeviceLimitDevice(
                        guid = guid,
                        deviceInfo = it["device_info"] as? String ?: "未知设备",
                        loginTime = it["login_time"] as? String ?: "",
                        ipAddress = it["ip_address"] as? String
                    )
                }
            } ?: emptyList()
            DeviceLimitInfo(devices = devices, userGuid = userGuid)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    }

    private fun parseDeviceLimitJson(raw: String): DeviceLimitInfo? {
        return try {
            val json = gson.fromJson(raw, Map::class.java) ?: return null
            // A missing code becomes 0 and so returns null, as does any parse error caught below;
            // the device mapping that follows matches parseDeviceLimit.
            val code = (json["code"] as? Number)?.toInt() ?: 0
            if (code != 10001) return null
            val data = json["data"] as? Map<*, *> ?: return null
            val userGuid = data["user_guid"] as? String ?: ""
            val devices = (data["devices"] as? List<*>)?.mapNotNull { item ->
                (item as Map<*, *>).let {
                    val guid = it["guid"] as? String ?: return@mapNotNull null
                    DeviceLimitDevice(
                        guid = guid,
                        deviceInfo = it["device_info"] as? String ?: "未知设备",
                        loginTime = it["login_time"] as? String ?: "",
                        ipAddress = it["ip_address"] as? String
                    )
                }
            } ?: emptyList()
            DeviceLimitInfo(devices = devices, userGuid = userGuid)
        } catch (_: Throwable) {
            null
        }
    }

    /** 激活结果未知时的错误码。 */
    const val ACTIVATION_RESULT_UNKNOWN_CODE = 10002
}
