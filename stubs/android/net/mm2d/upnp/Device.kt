// Stand-in for mmupnp (net.mm2d.upnp), which no registry serves: a UPnP device read from its description
// XML, with the actions of its services read from their SCPD documents.
package net.mm2d.upnp

import java.io.IOException
import java.net.URL
import net.mm2d.upnp.Wire.child
import net.mm2d.upnp.Wire.children
import net.mm2d.upnp.Wire.text

class Device internal constructor(
    val udn: String,
    val friendlyName: String,
    val deviceType: String,
    val location: String,
    private val actions: List<Action>,
) {
    /** The host of the description's location. */
    val ipAddress: String get() = URL(location).host

    /** When the device's advertisement runs out (CACHE-CONTROL max-age) unless renewed. */
    @Volatile internal var expiresAt: Long = Long.MAX_VALUE

    fun findAction(name: String): Action? = actions.firstOrNull { it.name == name }

    internal companion object {
        fun load(location: String): Device {
            val root = Wire.parse(Wire.get(location))
            val base = URL(root.text("URLBase").ifEmpty { location })
            val device = root.child("device") ?: throw IOException("$location: no device element")
            val actions = device.child("serviceList")?.children("service").orEmpty().flatMap { service ->
                val type = service.text("serviceType")
                val control = URL(base, service.text("controlURL")).toString()
                // A service whose SCPD cannot be read offers no actions.
                runCatching { Wire.parse(Wire.get(URL(base, service.text("SCPDURL")).toString())) }.getOrNull()
                    ?.child("actionList")?.children("action").orEmpty()
                    .map { Action(it.text("name"), type, control) }
            }
            return Device(device.text("UDN"), device.text("friendlyName"), device.text("deviceType"), location, actions)
        }
    }
}
