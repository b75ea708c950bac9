/*
 * Talks to a SIMETBox over ubus JSON-RPC. Each request is wrapped by sendUbusRequest in a JSON-RPC
 * 2.0 "call" envelope and sent through the box's ubusRetrofit. One session id per box is kept in
 * sessions: login creates it, logout destroys it, and most configuration and status methods log in
 * first when no entry exists. UCI reads go through uciGet, writes through the uciSet overloads,
 * and uciCommit is a separate call. startTwamp and getTwampResult read sessions[simetbox]!!
 * without logging in, so a login must come before them.
 */
package br.ralvaro.simet.androidma.repository

import android.util.Log

import br.ralvaro.simet.androidma.exceptions.JsonRpcException
import br.ralvaro.simet.androidma.exceptions.WrongCredentialsException
import br.ralvaro.simet.androidma.extensions.toInt
import br.ralvaro.simet.androidma.model.simetbox.SimetBox
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxWlanConfigViewModel

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.net.SocketTimeoutException

import kotlinx.coroutines.delay

class SimetboxRepository {

    /**
     * Sent as the "timeout" value of the login request, so it is the lifetime the box gives the
     * new session.
     */
    private val DEFAULT_TIMEOUT = 900
    /** Milliseconds that getTwampResult waits for the box's TWAMP result. */
    private val TWAMP_RESULT_TIMEOUT = 60000L
    /**
     * Session id used for calls that need no login: the login call itself and getPublicInfo.
     */
    private val ANONYMOUS_SESSION = "00000000000000000000000000000000"

    /**
     * Holds one session id per box, keyed by SimetBox equality. login adds the entry and logout
     * removes it; every authenticated call reads it with !!.
     */
    var sessions = mutableMapOf<SimetBox, String>()

    /**
     * Shared by all boxes and incremented once per request, so ids keep rising across boxes and
     * sessions.
     */
    var idCounter = 0

    /**
     * Returns at once when the box has no session. Only JsonRpcException from "session destroy" is
     * swallowed, so the local entry is still dropped. Any other exception, such as a transport
     * failure, skips the removal and leaves the entry in place.
     */
    suspend fun logout(simetbox: SimetBox) {
        if (!sessions.containsKey(simetbox))
            return

        val requestParameters = JsonObject()
        try {
            sendUbusRequest(simetbox, sessions[simetbox]!!, "session", "destroy", requestParameters)
        }
        catch(e: JsonRpcException) {}

        sessions.remove(simetbox)
    }

    /**
     * Any existing session is destroyed first, so a repeated login replaces it. The method either
     * returns true or throws.
     */
    suspend fun login(simetbox: SimetBox): Boolean {

        if (sessions.containsKey(simetbox)) {
            logout(simetbox)
        }

        val loginParameters = JsonObject()
        loginParameters.addProperty("username", simetbox.rootUser)
        loginParameters.addProperty("password", simetbox.rootPassword)
        loginParameters.addProperty("timeout", DEFAULT_TIMEOUT)

        val jsonObject = sendUbusRequest(simetbox, ANONYMOUS_SESSION, "session", "login", loginParameters)

        val result = jsonObject["result"] as JsonArray
        // A reply such as [0, {"ubus_rpc_session": "..."}] succeeds. Any nonzero status is
        // reported as wrong credentials, whatever its cause.
        if (result[0].asInt != 0) {
            throw WrongCredentialsException("Falha ao acessar a SIMETBox em ${simetbox.ipAddress}")
        }
        val dataObject = result[1] as JsonObject
        sessions[simetbox] = dataObject["ubus_rpc_session"].asString
        Log.e("SIMET", "Logado com sessão")

        return true
    }

    suspend fun startTwamp(simetbox: SimetBox, twampPath: String) {
        val parameters = JsonObject();

        parameters.addProperty("server", twampPath)
        // Delays are in microseconds: 30000 is 30 ms between packets and 2000000 is a 2 s wait for
        // the last packet.
        parameters.addProperty("interpacket_delay_us", 30000)
        parameters.addProperty("last_packet_window_us", 2000000)

        val postResponse = sendUbusRequest(simetbox, sessions[simetbox]!!, "simet_ma", "twamp_start_measurement", parameters)

        val result = postResponse["result"] as JsonArray
        requireAccepted(result, "A SIMETBox recusou a medição TWAMP")
        val data = result[1] as JsonObject
        val status = data["status"].asInt
        // Status 5 returns normally and status 6 throws. Any other status also ends the call
        // without an error.
        when (status) {
            5 -> {
                return
            }
            6 -> {
                // Já tem uma medição em andamento.
                throw Exception("Outra medição já está em andamento")
            }
            else -> {}
        }

        return
    }

    /**
     * Empty section, option or type arguments are left out of the request. For example,
     * getWifiDeviceConfig sends {"config":"wireless","type":"wifi-device"}.
     */
    suspend fun uciGet(simetbox: SimetBox, config: String, section: String = "", option: String = "", type: String = ""): JsonObject {
        if (!sessions.containsKey(simetbox)) {
            login(simetbox)
        }

        val requestParameters = JsonObject()
        requestParameters.addProperty("config", config)

        if (section.isNotEmpty())
            requestParameters.addProperty("section", section)

        if (option.isNotEmpty())
            requestParameters.addProperty("option", option)

        if (type.isNotEmpty())
            requestParameters.addProperty("type", type)

        val postResult = sendUbusRequest(simetbox, sessions[simetbox]!!, "uci", "get", requestParameters)
        val result = postResult["result"] as JsonArray

        // A refused read gives an empty object rather than an exception, so callers cannot tell a
        // refusal from an empty config.
        if (result[0].asInt != 0)
            return JsonObject()

        return result[1].asJsonObject["values"] as JsonObject
    }

    suspend fun getWifiDeviceConfig(simetbox: SimetBox): JsonObject {
        return uciGet(simetbox, "wireless", type = "wifi-device")
    }

    suspend fun getWifiInterfaceConfig(simetbox: SimetBox): JsonObject {
        return uciGet(simetbox, "wireless", type = "wifi-iface")
    }

    suspend fun getNetworkConfig(simetbox: SimetBox): JsonObject {
        return uciGet(simetbox, "network", type = "interface")
    }

    /**
     * No type filter is sent, so every section of the dhcp config comes back.
     */
    suspend fun getDhcpConfig(simetbox: SimetBox): JsonObject {
        return uciGet(simetbox, "dhcp")
    }

    suspend fun getTwampResult(simetbox: SimetBox): String {

        val parameters = JsonObject()

        // The loop ends on status 0, status 4, a nonzero result code, an exception other than
        // SocketTimeoutException, or after TWAMP_RESULT_TIMEOUT. Any other status waits 1 s between
        // attempts. A nonzero result code or the timeout gives the empty failure result.
        val deadline = System.currentTimeMillis() + TWAMP_RESULT_TIMEOUT
        // The deadline is checked only before each attempt, so a request already in flight can run
        // past the 60 s limit.
        while (System.currentTimeMillis() < deadline) {
            try {
                Log.e("SIMET", "Attempting to get TWAMP result")
                val jsonObject = sendUbusRequest(
                    simetbox, sessions[simetbox]!!, "simet_ma", "twamp_get_results", parameters
                )

                val result = jsonObject["result"] as JsonArray

                val resultCode = result[0].asInt
                if (resultCode != 0) {
                    Log.e("SIMET", "JSONRPC Status = $resultCode")
                    return ""
                }

                val data = result[1] as JsonObject

                // TODO: Revisar com atenção esta lógica......
                val status = data["status"].asInt
                when (status) {
                    // 5 quer dizer que ainda não está disponível o resultado
                    0 -> {
                        // Medição finalizada, com resultado.
                        return Gson().toJson(data["results"] as JsonArray)
                    }
                    4 -> { // Erro
                        return ""
                    }
                    5 -> { // Resultado ainda não está disponível, tente mais tarde
                        Log.e("SIMET", "getTwampResult - No result. Retry in 1 second.")
                        delay(1000)
                    }
                    else -> {
                        Log.e("SIMET", "Result code = $status")
                        delay(1000)
                    }
                }

            } catch (e: SocketTimeoutException) {
                Log.e("SIMET", "getTwampResult - Timeout. Retry.")
            }
        }
        return ""
    }

    /**
     * Writes ssid, key, disabled and encryption into one wireless section. Like every uciSet path,
     * it only stages the change until uciCommit(simetbox, "wireless") is called.
     */
    suspend fun applyWirelessConfig(simetbox: SimetBox, section: String, ssid: String, security: SimetBoxWlanConfigViewModel.SimetboxWlanSecurity, key: String, disabled: Boolean) {

        val disabledInt = disabled.toInt()

        val values = JsonObject()
        values.addProperty("ssid", ssid)
        values.addProperty("key", key)
        values.addProperty("disabled", disabledInt)
        values.addProperty("encryption", security.value)

        uciSet(simetbox, "wireless", section, values)
    }

    suspend fun applyWanConfig(simetbox: SimetBox, section: String, proto: String, additionalValues: JsonObject = JsonObject()) {

        // Adds "proto" to the caller's own object. The default argument builds a new JsonObject on
        // each call, so calls without that argument share nothing.
        additionalValues.addProperty("proto", proto)

        uciSet(simetbox, "network", section, additionalValues)
    }

    /**
     * Passes type in place of section, so no section name is needed to address the target.
     */
    suspend fun uciSetViaType(simetbox: SimetBox, config: String, type: String, values: JsonObject) {

        val requestParameters = JsonObject()
        requestParameters.addProperty("config", config)
        requestParameters.addProperty("type", type)
        requestParameters.add("values", values)

        uciSet(simetbox, requestParameters)
    }

    suspend fun uciSet(simetbox: SimetBox, config: String, section: String, values: JsonObject) {

        val requestParameters = JsonObject()
        requestParameters.addProperty("config", config)
        requestParameters.addProperty("section", section)
        requestParameters.add("values", values)

        uciSet(simetbox, requestParameters)
    }

    suspend fun uciSet(simetbox: SimetBox, parameters: JsonObject) {

        // Each write path logs in on demand, so a missing session is created here instead of
        // failing on the !! below.
        if (!sessions.containsKey(simetbox)) {
            login(simetbox)
        }

        // A JSON-RPC error or a nonzero ubus status reaches the caller as JsonRpcException.
        val result = sendUbusRequest(simetbox, sessions[simetbox]!!, "uci", "set", parameters)["result"] as JsonArray
        requireAccepted(result, "A SIMETBox recusou a alteração")
    }

    suspend fun uciCommit(simetbox: SimetBox, config: String) {

        if (!sessions.containsKey(simetbox)) {
            login(simetbox)
        }

        val parameters = JsonObject()
        parameters.addProperty("config", config)

        // Commits the staged changes of the given config, for example "network" after
        // applyLanConfig.
        val result = sendUbusRequest(simetbox, sessions[simetbox]!!, "uci", "commit", parameters)["result"] as JsonArray
        requireAccepted(result, "A SIMETBox recusou a alteração")
    }

    /**
     * A refused call carries only its nonzero ubus status in result[0]; it is raised as
     * JsonRpcException. login, uciGet and getTwampResult give a nonzero status other meanings and
     * check it themselves.
     */
    private fun requireAccepted(result: JsonArray, refusal: String) {
        if (result[0].asInt != 0)
            // For example, a result of [6] with refusal "X" throws JsonRpcException with code 6
            // and the message "X (status 6)".
            throw JsonRpcException(result[0].asInt, "$refusal (status ${result[0]})")
    }

    suspend fun changePassword(simetbox: SimetBox, username: String, password: String): Boolean {

        if (!sessions.containsKey(simetbox)) {
            login(simetbox)
        }

        val parameters = JsonObject()
        parameters.addProperty("username", username)
        parameters.addProperty("password", password)

        val jsonObject = sendUbusRequest(simetbox, sessions[simetbox]!!, "luci", "setPassword", parameters)

        // Returns the boolean found under "result" inside result[1]. result[0] is not checked
        // here.
        return ((jsonObject["result"] as JsonArray)[1] as JsonObject)["result"].asBoolean
    }

    suspend fun getSimetEngineStatus(simetbox: SimetBox): JsonObject {

        if (!sessions.containsKey(simetbox)) {
            login(simetbox)
        }

        val parameters = JsonObject()

        val jsonObject = sendUbusRequest(simetbox, sessions[simetbox]!!, "simet_ma", "simet_engine_status", parameters)

        // The status data object is returned as the box sent it, without inspecting result[0].
        return ((jsonObject["result"] as JsonArray)[1] as JsonObject)
    }

    suspend fun getPublicInfo(simetbox: SimetBox): JsonObject {

        val parameters = JsonObject()

        // Uses the anonymous session, so it works before any login and does not touch sessions.
        val jsonObject = sendUbusRequest(simetbox, ANONYMOUS_SESSION, "simetbox", "public_info", parameters)

        return ((jsonObject["result"] as JsonArray)[1] as JsonObject)
    }

    suspend fun applyLanConfig(simetbox: SimetBox, ipv4Address: String, ipv4Netmask: String) {

        val parameters = JsonObject()
        parameters.addProperty("ipaddr", ipv4Address)
        parameters.addProperty("netmask", ipv4Netmask)

        // Sets ipaddr and netmask on the "lan" section of the network config.
        uciSet(simetbox, "network", "lan", parameters)
    }

    suspend fun applyLanDhcpConfig(simetbox: SimetBox, dhcpEnabled: Boolean, start: String, limit: String) {

        val parameters = JsonObject()
        // The box stores the inverse flag, so enabling DHCP writes ignore = false.toInt().
        parameters.addProperty("ignore", dhcpEnabled.not().toInt())
        parameters.addProperty("start", start)
        parameters.addProperty("limit", limit)

        uciSet(simetbox, "dhcp", "lan", parameters)
    }

    suspend fun getSystemConfig(simetbox: SimetBox): JsonObject {
        return uciGet(simetbox, "system", type = "system")
    }

    suspend fun updateDescription(simetbox: SimetBox, description: String) {
        val parameters = JsonObject()
        parameters.addProperty("description", description)

        // The description goes to the sections of type "system" in the system config, addressed by
        // type rather than by section name.
        uciSetViaType(simetbox, "system", "system", parameters)
    }

    fun assembleBasicJsonRpcTemplate(): JsonObject {
        val requestBody = JsonObject()
        requestBody.addProperty("jsonrpc", "2.0")
        // Post-increment: the first request carries id 0, the next id 1, and so on.
        requestBody.addProperty("id", idCounter++)
        requestBody.addProperty("method", "call")
        return requestBody
    }

    /**
     * Builds params as [session, path, method, parameters]. For example, a login sends
     * [ANONYMOUS_SESSION, "session", "login", {username, password, timeout}]. Only a JSON-RPC
     * "error" object is turned into an exception here; the ubus status in result[0] is left to the
     * callers.
     */
    suspend fun sendUbusRequest(simetbox: SimetBox, session: String, path: String, method: String, parameters: JsonObject): JsonObject {

        val requestBody = assembleBasicJsonRpcTemplate()

        val params = JsonArray()
        params.add(session)
        params.add(path)
        params.add(method)
        params.add(parameters)
        requestBody.add("params", params)

        // Transport exceptions such as SocketTimeoutException pass straight through, which lets
        // getTwampResult catch and retry them.
        val jsonObject = simetbox.ubusRetrofit.sendUbusJsonRpcRequest(requestBody)

        if (jsonObject.has("error")) {
            val error = jsonObject["error"] as JsonObject
            val code = error["code"].asInt
            val message = error["message"].asString
            throw JsonRpcException(code, message)
        }

        return jsonObject
    }
}
