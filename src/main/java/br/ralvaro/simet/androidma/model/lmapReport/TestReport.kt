/*
 * Room entity for one test run. Room assigns reportId on insert, and each step row points back to
 * it through parentReportId. The remaining flags start false and the locality name starts empty.
 */
package br.ralvaro.simet.androidma.model.lmapReport

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "test_reports")
data class TestReport(
        var startDate: Date,
        var agentId: String
) {
    @PrimaryKey(autoGenerate = true)
    var reportId: Long = 0
    var sentToCollector: Boolean = false
    var isLocalConnectionUnstable: Boolean = false
    var localityName: String = ""
}
