/*
 * Wraps backend endpoints for selling roles, goods, orders, payment and promotion applications as
 * suspend calls over ApiClient.post. Each method builds a Gson TypeToken for the expected data
 * type, sends a map body, and unwraps the response's data field, falling back to an empty list, an
 * empty string or null when it is missing. The order guid returned by createOrder is what the
 * detail, status, delete and payment methods take as input. Two plain helpers classify order
 * status codes and make no network call.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.model.MemberGoods
import cn.fenvavia.tiantiantingdu.data.model.OrderDetailModel
import cn.fenvavia.tiantiantingdu.data.model.OrderItemModel
import cn.fenvavia.tiantiantingdu.data.model.OrderPagedResp
import cn.fenvavia.tiantiantingdu.data.model.SaleableRole
import cn.fenvavia.tiantiantingdu.data.model.ShopGoods
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.data.net.ApiResponseTyped
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object CommerceRepository {
    /**
     * Shared instance used only by payWechat to parse the JSON string carried inside the response
     * data.
     */
    private val gson = Gson()

    // 获取可销售身份。
    suspend fun getSaleableRoles(
        withAppGuid: Boolean
    ): List<SaleableRole> {
        // An anonymous TypeToken subclass keeps the generic element type, which a plain class
        // literal would lose to erasure.
        val t = object : TypeToken<List<SaleableRole>>() {}.type
        // When withAppGuid is false the request is sent with no body at all, not an empty map.
        val body = if (withAppGuid) {
            mapOf("fk_app__guid" to "00000000-0000-0000-0000-000000000000")
        } else {
            null
        }
        val res = ApiClient.post<List<SaleableRole>>(
            path = "/sys_role/GetSaleableRoles",
            body = body,
            type = t
        )
        return res.data ?: emptyList()
    }

    // 按 role_guid 获取商品列表。
    suspend fun getShopGoods(roleGuid: String): List<ShopGoods> {
        val t = object : TypeToken<List<ShopGoods>>() {}.type
        // An empty roleGuid still makes the request, just without a body, unlike getMemberGoods,
        // which skips the call.
        val body = if (roleGuid.isNotEmpty()) {
            mapOf("role_guid" to roleGuid)
        } else {
            null
        }
        val res = ApiClient.post<List<ShopGoods>>(
            path = "/goods/GetList",
            body = body,
            type = t
        )
        return res.data ?: emptyList()
    }

    // 按 role_guid 拉取会员商品；role_guid 为空时直接返回空列表。
    suspend fun getMemberGoods(roleGuid: String): List<MemberGoods> {
        // Returns before any network call, so no request reaches the goods endpoint with an empty
        // role.
        if (roleGuid.isEmpty()) return emptyList()
        val t = object : TypeToken<List<MemberGoods>>() {}.type
        val res = ApiClient.post<List<MemberGoods>>(
            path = "/goods/GetList",
            body = mapOf("role_guid" to roleGuid),
            type = t
        )
        return res.data ?: emptyList()
    }

    // 创建订单并返回订单 guid。
    suspend fun createOrder(goodsGuid: String): String {
        val t = object : TypeToken<String>() {}.type
        val res = ApiClient.post<String>(
            path = "/order/CreateOrder",
            body = mapOf("fk_goods__guid" to goodsGuid),
            type = t
        )
        // Missing data becomes an empty string, so callers must check for it before passing it on
        // as an order guid.
        return res.data ?: ""
    }

    // 订单分页查询（可按状态筛选）。
    suspend fun getOrders(status: Int?): List<OrderItemModel> {
        // The filter is nested under "item", e.g. status 20 sends {"item":{"e_order_status":20}};
        // null sends an empty map, not a null body.
        val body = if (status != null) {
            mapOf("item" to mapOf("e_order_status" to status))
        } else {
            emptyMap()
        }
        val t = object : TypeToken<OrderPagedResp>() {}.type
        val res = ApiClient.post<OrderPagedResp>(
            path = "/order/GetPages",
            body = body,
            type = t
        )
        // The outer data is the page wrapper and the inner data is the item list, and either being
        // null yields an empty list.
        return res.data?.data ?: emptyList()
    }

    // 删除订单。
    suspend fun deleteOrder(orderGuid: String) {
        val t = object : TypeToken<EmptyResponse>() {}.type
        // The response is discarded, so nothing here reports whether the deletion succeeded.
        ApiClient.post<EmptyResponse>(
            path = "/order/DelOrder",
            body = mapOf("guid" to orderGuid),
            type = t
        )
    }

    // 获取订单详情。
    suspend fun getOrderDetail(orderGuid: String): OrderDetailModel? {
        val t = object : TypeToken<OrderDetailModel>() {}.type
        val res = ApiClient.post<OrderDetailModel>(
            path = "/order/GetOrderDetail",
            body = mapOf("guid" to orderGuid),
            type = t
        )
        return res.data
    }

    // 查询订单状态。
    // 支持显式超时入参（毫秒）。
    suspend fun checkOrderStatus(orderGuid: String, timeoutMs: Long? = null): Int? {
        val t = object : TypeToken<String>() {}.type
        // timeoutMs is forwarded unchanged, including when it is null.
        val res = ApiClient.post<String>(
            path = "/order/CheckOrderStatus",
            body = mapOf("guid" to orderGuid),
            type = t,
            timeoutMs = timeoutMs
        )
        // The status arrives as a string, so "21" becomes 21, while null or non-numeric text
        // becomes null.
        return res.data?.toIntOrNull()
    }

    // 订单状态是否属于“会员权益已确认”：20、21、22、23、30、40。
    fun hasConfirmedEntitlement(status: Int?): Boolean {
        // Statuses 21 and 23 also satisfy isRefundInProgress, so a status can count as confirmed
        // and in progress at once. A null status returns false.
        return status == 20 ||
            status == 21 ||
            status == 22 ||
            status == 23 ||
            status == 30 ||
            status == 40
    }

    // 状态 21 / 23 视为审核处理中。
    fun isRefundInProgress(status: Int?): Boolean {
        return status == 21 ||
            status == 23
    }

    // 发起微信支付，并把返回的 JSON 串解析为参数表；为空或解析失败时返回 null。
    suspend fun payWechat(orderGuid: String): Map<String, Any>? {
        val t = object : TypeToken<String>() {}.type
        val res = ApiClient.post<String>(
            path = "/order/Pay_Wechat",
            body = mapOf("guid" to orderGuid),
            type = t
        )
        // Null or blank data returns null before any parsing is attempted.
        val raw = res.data?.takeIf { it.isNotBlank() } ?: return null
        val parseType = object : TypeToken<Map<String, Any>>() {}.type
        // Malformed JSON is caught and turned into null, and Gson reads JSON numbers in an untyped
        // map as Double.
        return runCatching { gson.fromJson<Map<String, Any>>(raw, parseType) }.getOrNull()
    }

    // 获取支付宝支付参数串。
    suspend fun payAlipay(orderGuid: String): String? {
        val t = object : TypeToken<String>() {}.type
        val res = ApiClient.post<String>(
            path = "/order/Pay_Alipay_App",
            body = mapOf("guid" to orderGuid),
            type = t
        )
        // The parameter string is returned unparsed and may be null.
        return res.data
    }

    // 身份推广申请提交。
    suspend fun addPromotion(name: String, phone: String, eWork: Int) {
        val t = object : TypeToken<EmptyResponse>() {}.type
        // The response is ignored, and eWork is sent as given under the key e_work.
        ApiClient.post<EmptyResponse>(
            path = "/user_promotion/Add",
            body = mapOf(
                "name" to name,
                "phone" to phone,
                "e_work" to eWork
            ),
            type = t
        )
    }
}
