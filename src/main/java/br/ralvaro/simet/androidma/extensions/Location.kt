/*
 * Renders a location fix as an LMAP-style JSON result table with a single row, built as text
 * through string templates.
 */
package br.ralvaro.simet.androidma.extensions

import android.location.Location

import java.util.Date

fun Location.getLMAPOutput(dateEnd : Date): String {
    return """
        [
        {
            "function": [
            {
                "uri": "urn:ietf:metrics:perf:Priv_SPMonitor_Passive_Geolocation-MaxAccuracyM150__Multiple_Singleton"
            }
            ],
            "column": [
            "timestamp",
            "source",
            "source_other",
            "latitude",
            "longitude",
            "accuracy"
            ],
            "row": [
            {
                "value": ["${dateEnd.time / 1000}", "ANDROID-$provider", "", "$latitude", "$longitude", "$accuracy"]
            }
            ]
        }
    ]
    """.trimIndent()
}
