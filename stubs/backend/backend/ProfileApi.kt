// The backend stand-in's profile endpoints: promotion (partner) applications and activation codes.
// Activation codes are a licence check: no code is ever issued here, so every code is refused; each attempt
// is recorded as abandoned so that the app's status lookup for its request resolves.
package backend

object ProfileApi : Api {
    /** Status of an activation request as GetActivationStatus reports it: 2 = abandoned (refused). */
    private const val REFUSED = 2

    override fun register(backend: Backend) = with(backend) {
        val store = store
        route("/user_promotion/Add") { call ->
            val user = call.user()
            val work = call.require("e_work").toDouble().toInt()
            if (work !in 1..4) throw Fail("职业不正确")
            store.table("promotions").add(
                mutableMapOf(
                    "guid" to store.newGuid(), "user_guid" to user["guid"], "name" to call.require("name"),
                    "phone" to call.require("phone"), "e_work" to work, "time_create" to store.now(),
                ),
            )
            null
        }
        route("/user_activecode/Active") { call ->
            val user = call.user()
            val code = call.require("acode")
            store.table("activation_requests").add(
                mutableMapOf(
                    "request_guid" to call.require("request_guid").lowercase(), "user_guid" to user["guid"],
                    "acode" to code, "status" to REFUSED, "time_create" to store.now(),
                ),
            )
            throw Fail("激活码无效或已被使用")
        }
        route("/user_activecode/GetActivationStatus") { call ->
            val user = call.user()
            val guid = call.require("request_guid").lowercase()
            store.find("activation_requests") { it["request_guid"] == guid && it["user_guid"] == user["guid"] }?.get("status") ?: 0
        }
    }
}
