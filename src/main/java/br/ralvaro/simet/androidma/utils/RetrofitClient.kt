/*
 * Factory functions that build Retrofit proxies for the registry, monitor and collector services,
 * using Gson conversion and the given base URL. Each call builds a new Retrofit instance. The
 * low-timeout monitor variant adds an OkHttp client with a 2500 ms connect timeout and a resolver
 * limited to one IP family, so the measure-allowed check runs over IPv4 or IPv6 specifically.
 */
package br.ralvaro.simet.androidma.utils

import br.ralvaro.simet.androidma.services.AgentRegistryService
import br.ralvaro.simet.androidma.services.LmapCollectorService
import br.ralvaro.simet.androidma.services.ServerMonitorService
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

fun createAgentRegistryRetrofit(baseUrl: String): AgentRegistryService {
    
    return Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AgentRegistryService::class.java)
}

fun createServerMonitorRetrofit(baseUrl: String): ServerMonitorService {
    
    return Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ServerMonitorService::class.java)
}

fun createLmapCollectorRetrofit(baseUrl: String): LmapCollectorService {
    
    return Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(LmapCollectorService::class.java)
}

/**
 * addressFamily must be 4 or 6; any other value throws before a client is built.
 */
fun createLowTimeoutServerMonitorRetrofit(baseUrl: String, addressFamily: Int): ServerMonitorService {

    val dnsResolver: Dns

    when (addressFamily) {
        4 -> {
            dnsResolver = DnsV4Selector()
        }
        6 -> {
            dnsResolver = DnsV6Selector()
        }
        else -> {
            throw Exception("Unrecognized IP Family")
        }
    }

    // Only the connect timeout is shortened; read and write timeouts keep the OkHttp defaults.
    val okhttpClient = OkHttpClient.Builder()
        .connectTimeout(2500, TimeUnit.MILLISECONDS)
        .dns(dnsResolver)
        .build()
    
    return Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .client(okhttpClient)
        .build()
        .create(ServerMonitorService::class.java)
}
