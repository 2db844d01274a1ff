// The backend stand-in's account endpoints: sign-in (password, SMS code, carrier token), the per-account
// device limit, user info with roles, profile edits, uploads, app features and the latest app version.
// The SMS gateway is a service that can't be had: the code it would send is written to the backend's log.
package backend

import kotlin.random.Random

object AccountApi : Api {
    override fun register(backend: Backend) = with(backend) {
        val store = store
        route("/user/login") { call ->
            val username = call.require("username")
            val user = store.find("users") { (it["username"] == username || it["phone"] == username) && it["cancelled"] != true }
                ?.takeIf { it["password"] == call.param("password") }
                ?: throw Fail("用户名或密码错误")
            signIn(store, user, call)
        }
        route("/user/SendPhoneValidCode") { call ->
            val phone = call.require("phone")
            val code = (100000 + Random.nextInt(900000)).toString()
            store.table("sms_codes").removeAll { it["phone"] == phone }
            store.table("sms_codes").add(mutableMapOf("phone" to phone, "code" to code))
            log("SMS to $phone: 验证码 $code")
            null
        }
        route("/user/phonecode_check") { call ->
            checkSmsCode(store, call.require("phone"), call.param("sms_code"), consume = false)
            null
        }
        route("/user/celphone_login") { call ->
            val phone = call.require("phone")
            checkSmsCode(store, phone, call.param("sms_code"), consume = true)
            val user = store.find("users") { it["phone"] == phone && it["cancelled"] != true }
                ?: mutableMapOf<String, Any?>(
                    "guid" to store.newGuid(), "phone" to phone, "nickname" to "用户${phone.takeLast(4)}",
                    "time_create" to store.now(),
                ).also { store.table("users").add(it) }
            signIn(store, user, call)
        }
        route("/user/univerify_login") { call ->
            val phone = store.find("carrier_tokens") { it["token"] == call.require("sp_token") }?.get("phone") as? String
                ?: throw Fail("一键登录校验失败")
            store.table("carrier_tokens").removeAll { it["phone"] == phone }
            val user = store.find("users") { it["phone"] == phone && it["cancelled"] != true }
                ?: throw Fail("该手机号未注册")
            signIn(store, user, call)
        }
        route("/user/GetUserInfo") { call ->
            val user = call.user()
            mapOf("userInfo" to userInfo(user), "roles" to roles(store, user))
        }
        route("/user/EditAvatarNickName") { call ->
            val user = call.user()
            if (call.param("update_nickname") == "true") user["nickname"] = call.require("nickname")
            if (call.param("update_avatar") == "true") user["image_url"] = call.require("image_url")
            null
        }
        route("/user/EditPassword") { call ->
            val user = call.user()
            if (user["password"] != null && user["password"] != call.param("old_password")) throw Fail("原密码错误")
            user["password"] = call.require("password")
            null
        }
        route("/user/CancelAccount") { call ->
            val user = call.user()
            user["cancelled"] = true
            store.table("tokens").removeAll { it["user_guid"] == user["guid"] }
            null
        }
        route("/user/device_list") { call ->
            val user = call.user()
            mapOf(
                "devices" to devices(store, user["guid"]).map { it + ("is_current" to (it["token"] == call.token)) }
                    .map { it - "token" },
                "max_devices" to maxDevices(store),
            )
        }
        route("/user/kick_device") { call ->
            val userGuid = call.userOrNull()?.get("guid") ?: call.require("user_guid")
            val removed = store.table("tokens").removeAll { it["user_guid"] == userGuid && it["guid"] == call.param("token_guid") }
            if (!removed) throw Fail("设备不存在或已下线")
            null
        }
        route("/user/logout") { call ->
            store.table("tokens").removeAll { it["token"] == call.token }
            null
        }
        route("/Upload/UploadFile") { call ->
            call.user()
            val file = call.files.values.firstOrNull() ?: throw Fail("没有上传文件")
            val guid = store.newGuid()
            store.table("uploads").add(mutableMapOf("guid" to guid, "name" to file.fileName, "type" to file.contentType, "bytes" to file.bytes))
            val path = "/uploads/$guid/${file.fileName}"
            val url = "https://api.example$path"
            mapOf("guid" to guid, "url" to url, "url_path" to url, "image_url" to url, "image_url_filepath" to path)
        }
        prefix("/uploads/") { call ->
            val upload = store.find("uploads") { it["guid"] == call.path.split('/')[2] } ?: throw Fail("文件不存在", 404)
            Raw(upload["bytes"] as ByteArray, upload["type"] as String)
        }
        route("/sys_setting/GetAppFeatures") { _ ->
            mapOf("show_activation_code" to store.setting("show_activation_code"))
        }
        route("/app_version/GetAppLatestInfo") { _ ->
            store.table("app_versions").maxByOrNull { (it["latestVersionCode"] as Number).toLong() }
        }
    }

    private fun maxDevices(store: Store): Int = (store.setting("max_devices") as Number).toInt()

    private fun devices(store: Store, userGuid: Any?): List<Row> = store.table("tokens")
        .filter { it["user_guid"] == userGuid }
        .map { mutableMapOf("guid" to it["guid"], "device_info" to it["device_info"], "login_time" to it["login_time"], "ip_address" to it["ip_address"], "token" to it["token"]) }

    /** Signs [user] in on the request's device, within the account's device limit (code 10001 lists the devices). */
    private fun signIn(store: Store, user: Row, call: Call): Map<String, Any?> {
        val deviceId = call.param("device_id")
        val tokens = store.table("tokens")
        tokens.removeAll { it["user_guid"] == user["guid"] && it["device_id"] == deviceId }
        val devices = devices(store, user["guid"])
        if (devices.size >= maxDevices(store)) {
            throw Fail("登录设备数量已达上限，请先下线一台设备", 10001, mapOf("user_guid" to user["guid"], "devices" to devices.map { it - "token" }))
        }
        val token = jwt(store, user)
        tokens.add(mutableMapOf(
            "guid" to store.newGuid(), "token" to token, "user_guid" to user["guid"], "device_id" to deviceId,
            "device_info" to (call.param("device_name") ?: "未知设备"), "login_time" to store.now(), "ip_address" to "127.0.0.1",
        ))
        return mapOf("token" to token)
    }

    /**
     * A JWT-shaped token whose payload names the user, as the app reads it (SessionManager.accountScope): the
     * user's guid as a UUID under the claim the app looks for, and a fresh id so each sign-in differs. The
     * stand-in checks tokens against its `tokens` table, so the signature part is only random bytes.
     */
    private fun jwt(store: Store, user: Row): String {
        val encoder = java.util.Base64.getUrlEncoder().withoutPadding()
        val guid = user["guid"] as String
        val userId = runCatching { java.util.UUID.fromString(guid) }.getOrElse { java.util.UUID.nameUUIDFromBytes(guid.toByteArray()) }
        val header = """{"alg":"HS256","typ":"JWT"}"""
        val payload = """{"b1728dad-0454-499a-a4b6-4274a2d33951":"$userId","jti":"${store.newGuid()}"}"""
        return listOf(header.toByteArray(), payload.toByteArray(), Random.nextBytes(32))
            .joinToString(".") { encoder.encodeToString(it) }
    }

    private fun checkSmsCode(store: Store, phone: String, code: String?, consume: Boolean) {
        val sent = store.find("sms_codes") { it["phone"] == phone && it["code"] == code } ?: throw Fail("验证码错误或已过期")
        if (consume) store.table("sms_codes").remove(sent)
    }

    fun userInfo(user: Row): Map<String, Any?> = mapOf(
        "guid" to user["guid"], "nickname" to user["nickname"], "phone" to user["phone"],
        "image_url" to user["image_url"], "image_url_filepath" to user["image_url"], "time_create" to user["time_create"], "study_days" to user["study_days"],
        "e_ugc_audit_status" to user["e_ugc_audit_status"],
    )

    /** The user's roles that an order or grant gave, with the days left until they end. */
    fun roles(store: Store, user: Row): List<Map<String, Any?>> = store.table("user_roles")
        .filter { it["user_guid"] == user["guid"] }
        .map {
            val expires = it["time_expires"] as? String
            val left = expires?.let { e ->
                (java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).parse(e).time - System.currentTimeMillis()) / 86_400_000.0
            }
            mapOf("role" to it["role"], "time_expires" to expires, "remainingDays" to left, "is_refunded" to 0)
        }
}
