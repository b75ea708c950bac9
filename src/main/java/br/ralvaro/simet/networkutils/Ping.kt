/*
 * Runs the system ping or ping6 binary and reads its packet loss. run builds a command line from
 * the options, starts it through Runtime.exec, waits for it to exit and returns its stdout as one
 * newline-joined string. parsePingOutput takes that text and pulls out the loss percentage. When
 * run fails it returns a fixed message with no packet loss line, for which parsePingOutput returns
 * null.
 */
package br.ralvaro.simet.networkutils

import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader

object Ping {
    data class PingOutput(val packetLoss: Double)

    /**
     * For a line like "4 packets transmitted, 4 received, 25% packet loss", the token "25%" gives
     * 25.0. Returns null with no such line.
     */
    fun parsePingOutput(pingBody: String): PingOutput? {
        val pingLines = pingBody.lines()
        val packetLossLine =
            pingLines.stream()
                .filter { it.contains("% packet loss") }
                .findFirst()
                .orElse(null)
                ?: return null

        /**
         * Takes the first space-separated token containing "%".
         */
        val packetLossSplit =
            packetLossLine
                .split(" ")
                .stream()
                .filter { it.contains("%") }
                .findFirst().orElse(null)
                ?: return null
        val packetLossNumberString = packetLossSplit.removeSuffix("%")
        val packetLossNumber = packetLossNumberString.toDouble()
        return PingOutput(packetLossNumber)
    }

    fun run(
        hostname: String,
        pingCount: Int = 4,
        timeToLive: Int = 64,
        interval: String = "1",
        isIPV6: Boolean = false,
        netInterface: String = "",
    ): String {
        val rt = Runtime.getRuntime()
        try {
            var p: Process
            var str: String
            var ping = "/system/bin/ping"
            var command = "${ping} -c $pingCount -t $timeToLive -i $interval $hostname"
            if (isIPV6) {
                ping = "/system/bin/ping6"
                // The interface name follows '%' as the IPv6 zone of the host.
                command = "${ping} -c $pingCount -t $timeToLive -i $interval $hostname%${netInterface}"
            }
            Log.e("SIMET", "Comando: $command")
            // exec(String) splits the command on whitespace, so each option becomes its own
            // argument.
            p = rt.exec(command)
            val `in` = BufferedReader(InputStreamReader(p.inputStream))
            val err = BufferedReader(InputStreamReader(p.errorStream))
            var status = p.waitFor()
            Log.i("Ping", "Exit code $status")
            str = ""
            var line: String? = `in`.readLine()
            while (line != null) {
                str += line + "\n"
                line = `in`.readLine()
            }
            Log.i("Ping", "Saida: [" + str + "]")
            val result = err.readLines();
            Log.i("Ping", "[stderr] $result")
            return str
        } catch (ex: Exception) {
            Log.e("Ping", "Erro: $ex")
            return "Ocorreu um erro!"
        }
    }
}
