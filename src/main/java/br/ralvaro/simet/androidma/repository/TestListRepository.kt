/*
 * Returns every test report with its step results from the injected DAO, and runs on whichever
 * thread calls it.
 */
package br.ralvaro.simet.androidma.repository

import br.ralvaro.simet.androidma.dao.TestReportDao
import br.ralvaro.simet.androidma.model.lmapReport.TestReportWithStepResults

class TestListRepository(private val testDao: TestReportDao) {
    fun getAllTests(): List<TestReportWithStepResults> {
        return testDao.getAllReports()
    }
}
