// The mobile carrier's one-click sign-in gateway (carrier.example), a service that can't be had: it gives a
// one-time token for the number the device's carrier SDK stand-in vouches for, and records it in carrier_tokens,
// where the app server's /user/univerify_login exchanges it for the number.
package backend

object CarrierApi : Api {
    override fun register(backend: Backend) = with(backend) {
        route("/carrier/token") { call ->
            val phone = call.require("phone")
            val token = store.newGuid().replace("-", "")
            store.table("carrier_tokens").add(mutableMapOf("token" to token, "phone" to phone))
            log("carrier token for $phone")
            mapOf("token" to token)
        }
    }
}
