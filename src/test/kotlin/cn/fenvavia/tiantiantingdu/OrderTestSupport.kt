package cn.fenvavia.tiantiantingdu

import backend.Backend
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Test-only: what a paid order means on the server, done to the stand-in's store directly (the stand-in itself
 * never marks an order paid): the order becomes completed (30) and the user gets the role its goods sell for
 * the goods' days.
 */
fun markOrderPaid(backend: Backend, orderGuid: String) {
    val store = backend.store
    synchronized(store) {
        val order = store.find("orders") { it["guid"] == orderGuid }!!
        val goods = store.find("goods") { it["guid"] == order["fk_goods__guid"] }!!
        val role = store.find("roles") { it["guid"] == goods["role_guid"] }!!
        order["e_order_status"] = 30
        val expires = System.currentTimeMillis() + (goods["days"] as Number).toLong() * 86_400_000L
        store.table("user_roles").add(mutableMapOf(
            "user_guid" to order["user_guid"], "role" to role["code"],
            "time_expires" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(expires)),
        ))
    }
}
