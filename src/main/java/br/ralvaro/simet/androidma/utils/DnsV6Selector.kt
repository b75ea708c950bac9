/*
 * OkHttp DNS resolver that uses the system lookup and keeps only IPv6 addresses, so connections go
 * over IPv6.
 */
package br.ralvaro.simet.androidma.utils

import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

class DnsV6Selector : Dns {
    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        return Dns.SYSTEM.lookup(hostname)
            .filterIsInstance<Inet6Address>()
    }
}
