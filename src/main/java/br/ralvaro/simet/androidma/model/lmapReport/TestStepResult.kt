/*
 * Room entity for one measured step, stored in test_step_results. The table JSON is kept as plain
 * text.
 */
package br.ralvaro.simet.androidma.model.lmapReport

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.JsonObject
import java.util.Date

@Entity(tableName = "test_step_results")
data class TestStepResult (
        var eventTimestamp: Date,
        var startTimestamp: Date,
        var endTimestamp: Date,
        var status: Int,
        var task: String,
        var table: String,
        var tags: List<String>

) {
        @PrimaryKey(autoGenerate = true)
        var rowId: Long = 0
        /**
         * Must be set to the owning TestReport.reportId, or the relation will not load this row.
         */
        var parentReportId: Long = 0
        /**
         * Because this is declared outside the constructor, it defaults to an empty object and is
         * left out of equals, hashCode and copy.
         */
        var parameters: JsonObject = JsonObject()
}
