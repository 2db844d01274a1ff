// Stand-in for mmupnp (net.mm2d.upnp), which no registry serves: makes a ControlPoint.
package net.mm2d.upnp

object ControlPointFactory {
    fun create(): ControlPoint = ControlPoint()
}
