// Stand-in for mmupnp (net.mm2d.upnp), which no registry serves: an action of a device's service, invoked
// as a SOAP call on the service's control URL.
package net.mm2d.upnp

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.mm2d.upnp.Wire.elements
import net.mm2d.upnp.Wire.name
import net.mm2d.upnp.Wire.find
import net.mm2d.upnp.Wire.text

class Action internal constructor(
    val name: String,
    private val serviceType: String,
    private val controlUrl: String,
) {
    /**
     * Invokes the action with [argumentValues] and returns the reply's output arguments by name.
     * A UPnP error reply comes back as `UPnPError/errorCode` and `UPnPError/errorDescription` when
     * [returnErrorResponse] is true, and is thrown as an IOException otherwise.
     */
    suspend fun invokeAsync(
        argumentValues: Map<String, String?>,
        returnErrorResponse: Boolean = false,
    ): Map<String, String> = withContext(Dispatchers.IO) {
        val (code, body) = Wire.soap(controlUrl, serviceType, name, argumentValues)
        val root = runCatching { Wire.parse(body) }.getOrNull()
        if (code == 200 && root != null) {
            val reply = root.find("${name}Response") ?: throw IOException("$name: no response element")
            return@withContext reply.elements().associate { it.name to it.textContent }
        }
        val error = root?.find("UPnPError")
        if (error != null && returnErrorResponse) {
            return@withContext mapOf(
                "UPnPError/errorCode" to error.text("errorCode"),
                "UPnPError/errorDescription" to error.text("errorDescription"),
            )
        }
        throw IOException("$name failed: HTTP $code ${error?.text("errorCode").orEmpty()} ${error?.text("errorDescription").orEmpty()}")
    }
}
