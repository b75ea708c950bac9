/*
 * Turns a stored test report and its step rows into the top-level object for Gson serialization.
 * Its timestamp and agent id come from the report, and its results come from the converted rows.
 */
package br.ralvaro.simet.androidma.model.lmapReport

import br.ralvaro.simet.androidma.extensions.ISOTimestamp
import com.google.gson.annotations.SerializedName

data class LMAPReport (
        private val date: String,

        @SerializedName("agent-id")
        private val agentId: String,

        private val result: List<LMAPReportResult>
) {
        companion object {
            /**
             * Rows whose conversion returns null are dropped by mapNotNull. The result list can
             * therefore be shorter than resultRows, or even empty.
             */
            fun fromTestReport(testReport: TestReportWithStepResults): LMAPReport {
                return LMAPReport(
                        date = testReport.report.startDate.ISOTimestamp,
                        agentId = testReport.report.agentId,
                        result = testReport.resultRows.mapNotNull { LMAPReportResult.fromTestStepResult(it)}
                )
            }
        }
}
