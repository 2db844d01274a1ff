// The backend stand-in's orders: a signed-in user's orders made from the goods on sale, and the payment
// parameters the app hands to the Alipay and WeChat SDKs. No payment service is reached from here, so an order
// stays unpaid (status 10): nothing in this module marks an order paid or grants a role.
package backend

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object OrderApi : Api {
    private const val UNPAID = 10

    override fun register(backend: Backend) = with(backend) {
        val store = store
        route("/order/CreateOrder") { call ->
            val user = call.user()
            val goods = store.find("goods") { it["guid"] == call.require("fk_goods__guid") } ?: throw Fail("商品不存在")
            val id = store.nextId("orders")
            val order = mutableMapOf<String, Any?>(
                "id" to id, "guid" to store.newGuid(), "user_guid" to user["guid"],
                "order_number" to SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()) + "%06d".format(id),
                "fk_goods__guid" to goods["guid"], "total_amount" to goods["price"],
                "e_order_status" to UNPAID, "pay_type" to null, "time_create" to store.now(),
            )
            store.table("orders").add(order)
            order["guid"]
        }
        route("/order/CheckOrderStatus") { call -> (order(store, call)["e_order_status"] as Number).toInt().toString() }
        route("/order/GetOrderDetail") { call ->
            val order = order(store, call)
            listOf("guid", "order_number", "time_create", "total_amount", "e_order_status", "pay_type")
                .associateWith { order[it] } + ("goods" to goods(store, order))
        }
        route("/order/GetPages") { call ->
            val user = call.user()
            val status = call.body.getAsJsonObject("item")?.get("e_order_status")?.takeIf { !it.isJsonNull }?.asInt
            // Newest first.
            val rows = store.table("orders")
                .filter { it["user_guid"] == user["guid"] && (status == null || (it["e_order_status"] as Number).toInt() == status) }
                .asReversed()
                .map { order ->
                    listOf("id", "guid", "time_create", "total_amount", "e_order_status").associateWith { order[it] } +
                        ("goods" to goods(store, order))
                }
            mapOf("Data" to rows, "TotalNum" to rows.size, "TotalPage" to 1, "PageIndex" to 1, "PageSize" to rows.size)
        }
        route("/order/DelOrder") { call ->
            val order = order(store, call)
            store.table("orders").remove(order)
            null
        }
        route("/order/Pay_Alipay_App") { call ->
            val order = payable(store, call)
            val bizContent = gson.toJson(mapOf(
                "out_trade_no" to order["order_number"], "total_amount" to "%.2f".format((order["total_amount"] as Number).toDouble()),
                "subject" to goods(store, order)?.get("name"), "product_code" to "QUICK_MSECURITY_PAY",
            ))
            val params = sortedMapOf(
                "app_id" to store.setting("alipay_app_id").toString(), "biz_content" to bizContent, "charset" to "utf-8",
                "method" to "alipay.trade.app.pay", "notify_url" to "https://api.example/order/AlipayNotify",
                "sign_type" to "RSA2", "timestamp" to store.now(), "version" to "1.0",
            )
            // Alipay's RSA2 sign type is an RSA signature with SHA-256 made with the merchant's
            // private key. This stub sends a Base64 HMAC-SHA256 of the sorted, unencoded
            // parameters, keyed by the pay_sign_key setting, while still declaring RSA2.
            val unsigned = params.entries.joinToString("&") { "${it.key}=${it.value}" }
            order["pay_type"] = "alipay"
            params.entries.joinToString("&") { "${it.key}=${encode(it.value)}" } + "&sign=" + encode(sign(store, unsigned, base64 = true))
        }
        route("/order/Pay_Wechat") { call ->
            val order = payable(store, call)
            // WeChat Pay issues a prepay id from its unified order call. Here it is "wx" plus 30
            // hex characters of a SHA-256 of the order guid and nanoTime, so WeChat holds no such
            // order.
            val prepayId = "wx" + sha256("${order["guid"]}:${System.nanoTime()}").take(30)
            val params = sortedMapOf(
                "appid" to store.setting("wechat_app_id").toString(), "partnerid" to store.setting("wechat_mch_id").toString(),
                "prepayid" to prepayId, "package" to "Sign=WXPay", "noncestr" to store.newGuid().replace("-", ""),
                "timestamp" to (System.currentTimeMillis() / 1000).toString(),
            )
            // WeChat Pay's app signature appends "&key=" and the API key to the sorted string
            // before hashing. This stub appends nothing and uses the key only as the HMAC key.
            order["pay_type"] = "wxpay"
            // The app reads the parameters from a JSON string.
            gson.toJson(params + ("sign" to sign(store, params.entries.joinToString("&") { "${it.key}=${it.value}" }, base64 = false)))
        }
    }

    /** The caller's order named by `guid`. */
    private fun order(store: Store, call: Call): Row {
        val user = call.user()
        val guid = call.require("guid")
        return store.find("orders") { it["guid"] == guid && it["user_guid"] == user["guid"] } ?: throw Fail("订单不存在")
    }

    private fun payable(store: Store, call: Call): Row =
        order(store, call).also { if ((it["e_order_status"] as Number).toInt() != UNPAID) throw Fail("订单状态不可支付") }

    private fun goods(store: Store, order: Row): Map<String, Any?>? =
        store.find("goods") { it["guid"] == order["fk_goods__guid"] }?.let { mapOf("name" to it["name"], "price" to it["price"]) }

    /** HMAC-SHA256 with the stand-in merchant key (no real merchant key exists here). */
    private fun sign(store: Store, text: String, base64: Boolean): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(store.setting("pay_sign_key").toString().toByteArray(), "HmacSHA256"))
        val bytes = mac.doFinal(text.toByteArray())
        return if (base64) java.util.Base64.getEncoder().encodeToString(bytes) else bytes.joinToString("") { "%02X".format(it) }
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun encode(value: String): String = java.net.URLEncoder.encode(value, "UTF-8")
}
