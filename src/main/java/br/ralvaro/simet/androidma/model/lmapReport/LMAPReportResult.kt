/*
 * Converts one stored TestStepResult row into the form serialized in a report. Timestamps are
 * formatted through the ISOTimestamp extension, and the table text stored in the database is
 * parsed back into a JSON array. If parsing fails, the step is skipped rather than failing the
 * whole report.
 */
package br.ralvaro.simet.androidma.model.lmapReport

import br.ralvaro.simet.androidma.extensions.ISOTimestamp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName

/**
 * Gson writes the three timestamps under "event", "start" and "end". The other fields keep their
 * property names, so the row's "tags" are written as "tag".
 */
data class LMAPReportResult (
        @SerializedName("event")
        private val eventTimestamp: String,

        @SerializedName("start")
        private val startTimestamp: String,

        @SerializedName("end")
        private val endTimestamp: String,

        private val status: Int,
        private val task: String,
        private val table: JsonArray,
        private val tag: List<String>,
        private val parameters: JsonObject
) {
    companion object {
        // Returns null when the stored table is not valid JSON.
        fun fromTestStepResult(stepResult: TestStepResult): LMAPReportResult? {
            // Only these two Gson exception types turn into null. Any other exception thrown while
            // building the result reaches the caller.
            return try {
                LMAPReportResult(
                        eventTimestamp = stepResult.eventTimestamp.ISOTimestamp,
                        startTimestamp = stepResult.startTimestamp.ISOTimestamp,
                        endTimestamp = stepResult.endTimestamp.ISOTimestamp,
                        status = stepResult.status,
                        task = stepResult.task,
                        table = JsonParser().parse(stepResult.table).asJsonArray,
                        tag = stepResult.tags,
                        parameters = stepResult.parameters
                )
            } catch (e: com.google.gson.stream.MalformedJsonException) {
                null
            } catch (e: com.google.gson.JsonSyntaxException) {
                null
            }
        }
    }

}
