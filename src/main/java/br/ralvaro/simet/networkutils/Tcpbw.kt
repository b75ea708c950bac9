/*
 * Wraps the native tcpbwc library and reads its JSON results. The native run writes output to the
 * given paths. parseTcpbwOutput turns the text into rows of bits, interval and direction, and the
 * two helpers turn the rows of one direction into rates of 1000 × bits / interval.
 */
package br.ralvaro.simet.networkutils

import org.json.JSONArray
import org.json.JSONException

object Tcpbw {

    data class ResultRow(
        val bits: Long,
        val interval: Long,
        val direction: String
    )

    /**
     * Runs on first use of Tcpbw; a library that fails to load throws UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("crypto")
        System.loadLibrary("ssl")
        System.loadLibrary("curl")
        System.loadLibrary("json-c")
        System.loadLibrary("tcpbwc")
    }

    external fun run(
        input: String,
        device_id: String,
        token: String,
        test_family: Int,
        outpath: String,
        errpath: String
    )

    fun parseTcpbwOutput(output: String): ArrayList<ResultRow> {

        try {
            // Output such as "{..},{..}" is wrapped to "[{..},{..}]" so it parses as an array.
            val normalizedOutput = if (!output.trim().startsWith("[")) {
                "[$output]"
            } else {
                output
            }

            val tcpbwJSON = JSONArray(normalizedOutput)
            // Rows come from the second element; each "value" array holds bits at index 1,
            // interval at 3 and direction at 4.
            val tcpbwResultsRows = tcpbwJSON.getJSONObject(1).getJSONArray("row")

            val tcpbwResult = ArrayList<ResultRow>()

            for (i in 0 until tcpbwResultsRows.length()) {
                val row = tcpbwResultsRows.getJSONObject(i).getJSONArray("value")
                val bits = row.getString(1).toLong()
                val interval = row.getString(3).toLong()
                val direction = row.getString(4)

                tcpbwResult.add(
                    ResultRow(
                        bits,
                        interval,
                        direction
                    )
                )
            }

            return tcpbwResult

        } catch (e: JSONException) {
            // Only JSON errors give an empty list; a non-numeric bits or interval string throws
            // NumberFormatException.
            return ArrayList()
        }

    }

    /**
     * Averages the per-row rates, truncating: rows of 8000 bits over 1000 and 6000 over 1000 give
     * (8000 + 6000) / 2 = 7000.
     */
    fun getMeanBandwidthFor(direction: String, rows: ArrayList<ResultRow>): Long {

        if (rows.isEmpty())
            return 0

        var acc: Long = 0
        var count = 0

        for (i in rows) {
            if (i.direction == direction) {
                acc += (1000 * i.bits / i.interval)
                count += 1
            }
        }

        // No row in the direction gives 0.
        if (count == 0)
            return 0

        return acc / count

    }

    fun getTcpbwPoints(direction: String, rows: ArrayList<ResultRow>): String {
        val rowsFiltered = rows
            .filter { it.direction == direction }

        val bandwidthValues = rowsFiltered.map {
            (1000 * (it.bits) / it.interval).toInt()
        }

        // Returns the rates as text, e.g. "[8000, 6000]".
        return bandwidthValues.toString()
    }

}
