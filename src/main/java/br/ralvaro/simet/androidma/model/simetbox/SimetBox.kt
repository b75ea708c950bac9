/*
 * Keeps a box's address and credentials together with a Retrofit ubus client built for that
 * address. The client is created at construction and rebuilt whenever the address is reassigned,
 * so it targets the current host.
 */
package br.ralvaro.simet.androidma.model.simetbox

import br.ralvaro.simet.androidma.services.SimetboxUbusService
import br.ralvaro.simet.androidma.utils.UnsafeHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * As a data class, equals, hashCode and copy use only ipAddress_; the credential fields and the
 * client are ignored.
 */
data class SimetBox(private var ipAddress_: String){
    var macAddress: String? = null
    var description: String? = null
    var rootUser: String? = null
    var rootPassword: String? = null
    var simetappUser: String? = null
    var simetappPassword: String? = null

    var ubusRetrofit: SimetboxUbusService               // Retrofit client

    fun getUbusRetrofitClient(): SimetboxUbusService {
        val retrofit = Retrofit.Builder()
            // With self-signed certificate
            .baseUrl("https://$ipAddress")
            .client(UnsafeHttpClient.unsafeOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(SimetboxUbusService::class.java)
    }

    init {
        // ipAddress_ is already set by the constructor here, so the getter used inside
        // getUbusRetrofitClient has a value.
        ubusRetrofit = getUbusRetrofitClient()
    }

    var ipAddress : String
        get() = ipAddress_
        set(value) {
            ipAddress_ = value
            // This runs after the new address is stored, because the builder reads ipAddress;
            // swapping the two lines would keep the old host.
            ubusRetrofit = getUbusRetrofitClient()
        }
}
