/*
 * Room relation that loads a report together with every step row whose parentReportId equals its
 * reportId.
 */
package br.ralvaro.simet.androidma.model.lmapReport

import androidx.room.Embedded
import androidx.room.Relation

data class TestReportWithStepResults (
    @Embedded
    val report: TestReport,

    @Relation(parentColumn = "reportId", entityColumn = "parentReportId", entity = TestStepResult::class)
    val resultRows: List<TestStepResult>
) {
        /**
         * Matches by substring, not equality. It returns the first row whose task contains the
         * argument, so a short query can hit a different task, and it returns null when nothing
         * matches.
         */
        fun getRowBy(task: String): TestStepResult? {
            return resultRows.find { it.task.contains(task) }
        }
}
