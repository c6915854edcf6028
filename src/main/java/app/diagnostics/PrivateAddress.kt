package app.diagnostics

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Whether this is an address no public host answers on, the kind a block page or a broken
 * resolver hands out: unspecified (0.0.0.0, ::), loopback, link-local, the private ranges
 * (10/8, 172.16/12, 192.168/16), carrier-grade NAT (100.64/10) and IPv6 unique-local (fc00::/7).
 */
fun InetAddress.isPrivateAddress(): Boolean {
    if (isAnyLocalAddress || isLoopbackAddress || isLinkLocalAddress || isSiteLocalAddress) return true
    val b = address
    return when (this) {
        is Inet4Address -> b[0].toInt() == 0 ||
            (b[0].toInt() and 0xff == 100 && b[1].toInt() and 0xc0 == 64)
        is Inet6Address -> b[0].toInt() and 0xfe == 0xfc
        else -> false
    }
}
