/*
 * Declares the Room database that holds test reports, their step results and GPS points, and
 * builds it under a fixed file name; reads and writes go through testReportDao.
 */
package br.ralvaro.simet.androidma

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import br.ralvaro.simet.androidma.dao.TestReportDao
import br.ralvaro.simet.androidma.model.lmapReport.GPSPoint
import br.ralvaro.simet.androidma.model.lmapReport.TestReport
import br.ralvaro.simet.androidma.model.lmapReport.TestStepResult

/**
 * When the schema version changes without a migration, buildDatabase drops and recreates every
 * table, which discards stored reports.
 */
@Database(entities = [TestReport::class, TestStepResult::class, GPSPoint::class], version = 9)

abstract class SimetDatabase : RoomDatabase() {

    abstract fun testReportDao(): TestReportDao

    companion object {

        /**
         * Each call builds a new database instance.
         */
        fun buildDatabase(context: Context): SimetDatabase {
            return Room.databaseBuilder(context, SimetDatabase::class.java,
                "simet-mobile-db")
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
