/*
 * Loads the native json-c and twampc libraries when the object is first used, then offers a native
 * TWAMP run call and helpers over its JSON output. parseTwampOutput turns that output into a list
 * of per-packet latencies. The mean, jitter, packet loss and points helpers all take that list as
 * input.
 */
package br.ralvaro.simet.networkutils

import android.os.Build
import android.util.Log

import org.json.JSONArray
import org.json.JSONException

import kotlin.math.abs

object Twamp {
    init {
        Log.w("LIBRARY-K","Attempting to load libraries at API level " + Build.VERSION.SDK_INT)
        Log.e("LIBRARY-K","Started loading libraries!")
        System.loadLibrary("json-c")
        Log.e("LIBRARY-K","Json-c library successfully loaded!")
        System.loadLibrary("twampc")
        Log.e("LIBRARY-K", "All libraries successfully loaded!")
    }

    external fun run(input: String, test_family: Int, outpath: String,errpath: String)

    public fun parseTwampOutput(output: String) : ArrayList<Long> {
        try {
            var defOutput = output
            // Wraps bare comma-separated objects in brackets so JSONArray can parse them.
            if (!output.trim().startsWith("[")) {
                defOutput = "[$output]"
            }

            // Reads the "row" array of the second object; any JSONException returns an empty list.
            val jsonResult: JSONArray = JSONArray(defOutput).getJSONObject(1).getJSONArray("row")
            val latencies = ArrayList<Long>()
            for (i in 0..jsonResult.length()-1) {
                val row: JSONArray = jsonResult.getJSONObject(i).getJSONArray("value")
                // Index 7 of each row's "value" array is read as a string and parsed to Long.
                val latency_usec: String = row.getString(7)
                latencies.add(latency_usec.toLong())
            }
            return latencies
        } catch (e: JSONException) {
            return ArrayList<Long>()
        }
    }

    public fun getMeanLatency(latencies: ArrayList<Long>): Long {
        if (latencies.size > 0) {
            return latencies.sum()/latencies.size
        } else {
            return 0
        }
    }

    public fun getJitter(latencies: ArrayList<Long>): Long {
        var jitter: Long = 0
        // Jitter needs at least two samples to have a difference to average
        if (latencies.size > 1) {
            for (i in 1..latencies.size-1) {
                jitter += abs(latencies[i] - latencies[i-1])
            }
            // Averages absolute differences between consecutive samples, e.g. 10,30,20 gives
            // (20+10)/2 = 15.
            return jitter/(latencies.size-1)
        } else {
            return 0
        }
    }

    public fun getPacketLoss(latencies: ArrayList<Long>): Int {
        // Treats 200 as the expected count; 150 latencies gives 100-75 = 25, with integer division
        // truncating.
        return (100-(100*latencies.size/200)).coerceIn(0, 100)
    }

    public fun getTwampPoints(result: ArrayList<Long>): String {
        // Divides each value by 1000, truncating, and renders the list as a bracketed string.
        return result.map {i: Long -> (i/1000)}.toString()
    }
}
