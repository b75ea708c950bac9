/*
 * Room data-access interface for stored test reports and their step-result rows. A report whose
 * eventId is null is returned by getUnsentReports; once setReportSent writes into eventId, it
 * appears in getAllReports and getLastReports instead. Reads return each report together with its
 * step results, so they run in a transaction to load the report and its rows from one consistent
 * state.
 */
package br.ralvaro.simet.androidma.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RewriteQueriesToDropUnusedColumns
import androidx.room.Transaction

import br.ralvaro.simet.androidma.model.lmapReport.TestReport
import br.ralvaro.simet.androidma.model.lmapReport.TestReportWithStepResults
import br.ralvaro.simet.androidma.model.lmapReport.TestStepResult

@Dao
interface TestReportDao {
    @Transaction
    @Query("SELECT * FROM TestReport WHERE eventId IS NULL  ORDER BY id DESC")
    @RewriteQueriesToDropUnusedColumns
    fun getUnsentReports() : List<TestReportWithStepResults>

    @Transaction
    @Query("SELECT * FROM TestReport WHERE eventId IS NOT NULL ORDER BY id DESC")
    @RewriteQueriesToDropUnusedColumns
    fun getAllReports() : List<TestReportWithStepResults>

    /**
     * Unlike the other lists, this one orders by timestamp rather than id and returns at most
     * maxCount reports.
     */
    @Transaction
    @Query("SELECT * FROM TestReport WHERE eventId IS NOT NULL ORDER BY timestamp DESC LIMIT :maxCount")
    @RewriteQueriesToDropUnusedColumns
    fun getLastReports(maxCount: Int) : List<TestReportWithStepResults>

    @Transaction
    @Query("SELECT * FROM TestReport WHERE id = :id")
    @RewriteQueriesToDropUnusedColumns
    fun getReportById(id: Long) : TestReportWithStepResults

    /**
     * REPLACE makes an insert with an existing primary key overwrite that row; the returned Long
     * is the inserted row's id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertNewReport(report: TestReport) : Long

    @Insert
    fun insertReportRows(row: List<TestStepResult>)

    @Query("UPDATE TestReport SET eventId = :sentToCollector WHERE id = :reportId")
    fun setReportSent(reportId: Long, sentToCollector: Boolean)

    @Delete
    fun removeReportRows(row: List<TestStepResult>)

    @Delete
    fun removeReport(report: TestReport)
}
