package cn.fenvavia.tiantiantingdu.data.pay

import android.content.Context
import org.json.JSONObject

/**
 * 待确认的付款：拉起支付前写入（订单 guid、所属账号、写入时间），付款核对后移除。
 * 进程被杀或支付 App 未回调时，SessionManager.reconcilePendingPayments 凭这些记录再次核对订单。
 */
object PendingPaymentStore {
    private const val PREFS = "ttd_pending_payments"
    private const val KEY_PREFIX = "order."
    private const val FIELD_OWNER = "owner"
    private const val FIELD_SAVED_AT = "saved_at"
    /** A record older than this counts as expired; the order's own payment window is shorter. */
    private const val EXPIRY_MS = 24 * 60 * 60 * 1000L

    data class Record(
        val orderGuid: String,
        /** Account scope the record belongs to; null for a record written without one. */
        val owner: String?,
        val savedAt: Long,
    ) {
        /** A record without an owner is claimed by the first account that checks the order. */
        val needsOwnerMigration: Boolean get() = owner.isNullOrBlank()
        val isExpired: Boolean get() = System.currentTimeMillis() - savedAt > EXPIRY_MS
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Writes the record synchronously; false when it could not be stored. */
    fun save(context: Context, orderGuid: String, ownerScope: String): Boolean {
        if (orderGuid.isBlank() || ownerScope.isBlank()) return false
        val json = JSONObject()
            .put(FIELD_OWNER, ownerScope)
            .put(FIELD_SAVED_AT, System.currentTimeMillis())
        return prefs(context).edit().putString(KEY_PREFIX + orderGuid, json.toString()).commit()
    }

    fun remove(context: Context, orderGuid: String) {
        prefs(context).edit().remove(KEY_PREFIX + orderGuid).commit()
    }

    /** The records of [ownerScope], and those not yet owned by any account. */
    fun records(context: Context, ownerScope: String): List<Record> =
        prefs(context).all.mapNotNull { (key, value) ->
            if (!key.startsWith(KEY_PREFIX) || value !is String) return@mapNotNull null
            val json = runCatching { JSONObject(value) }.getOrNull() ?: return@mapNotNull null
            val owner = json.optString(FIELD_OWNER).takeIf { it.isNotBlank() }
            Record(key.removePrefix(KEY_PREFIX), owner, json.optLong(FIELD_SAVED_AT, 0L))
        }.filter { it.owner == null || it.owner == ownerScope }

    /** Gives an unowned record to [ownerScope]; a record owned by another account is left alone. */
    fun claimOwner(context: Context, orderGuid: String, ownerScope: String) {
        val prefs = prefs(context)
        val raw = prefs.getString(KEY_PREFIX + orderGuid, null) ?: return
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return
        if (json.optString(FIELD_OWNER).isNotBlank()) return
        prefs.edit().putString(KEY_PREFIX + orderGuid, json.put(FIELD_OWNER, ownerScope).toString()).commit()
    }
}
