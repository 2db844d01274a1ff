// Stand-in for the mobile carrier's one-click sign-in SDK, which can't be had here. The carrier knows the SIM's
// number: this stand-in takes it from the device's telephony state (TelephonyManager's line number), and is
// unavailable, with the reason, when the device has none. A token is the carrier gateway's answer for that number:
// the gateway is https://carrier.example/carrier/token (the hosts file points it at the backend stand-in), which
// records each token it gives with its number, so that the app's server can exchange the token for the number.
package carrier

import android.content.Context
import android.telephony.TelephonyManager
import org.json.JSONObject
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object CarrierAuth {
    private const val GATEWAY = "https://carrier.example/carrier/token"

    /** The carrier can't sign this device in; the message says why. */
    class Unavailable(message: String) : Exception(message)

    /** Checks that the carrier can vouch for this device's number; throws [Unavailable] otherwise. */
    fun prefetch(context: Context) {
        number(context)
    }

    /** A one-time token for this device's number from the carrier gateway. */
    fun requestToken(context: Context, appId: String): String {
        val phone = number(context)
        val connection = URL(GATEWAY).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use {
                it.write(JSONObject(mapOf("phone" to phone, "appid" to appId)).toString().toByteArray())
            }
            val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            if (answer.optInt("code", -1) != 0) throw Unavailable(answer.optString("msg", "运营商认证失败"))
            return answer.getJSONObject("data").getString("token")
        } finally {
            connection.disconnect()
        }
    }

    /** The real SDK's authorization page stays open until the app quits it; this stand-in shows none. */
    fun quitAuthPage() {}

    private fun number(context: Context): String {
        val telephony = context.getSystemService(TelephonyManager::class.java)
            ?: throw Unavailable("当前设备不支持本机号码认证")
        val line = try {
            telephony.line1Number
        } catch (_: SecurityException) {
            null
        }
        // The carrier's form of the number: the last 11 digits, without the country code.
        val digits = line.orEmpty().filter { it.isDigit() }.takeLast(11)
        if (digits.length != 11) throw Unavailable("未检测到本机号码，请开启移动数据或使用其他方式登录")
        return digits
    }
}
