/*
 * OkHttp DNS resolver that uses the system lookup and keeps only IPv4 addresses, so connections go
 * over IPv4.
 */
package br.ralvaro.simet.androidma.utils

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

class DnsV4Selector : Dns {
    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        return Dns.SYSTEM.lookup(hostname)
            .filterIsInstance<Inet4Address>()
    }
}
