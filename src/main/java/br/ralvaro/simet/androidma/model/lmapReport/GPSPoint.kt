/*
 * Room entity for a GPS fix: a timestamp, a latitude and a longitude.
 */
package br.ralvaro.simet.androidma.model.lmapReport

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class GPSPoint(
        var timestamp: Date,
        var latitude: Double,
        var longitude: Double
) {
        /**
         * A pointId of 0 lets Room assign the key on insert; because it sits outside the
         * constructor, it plays no part in equals or hashCode.
         */
        @PrimaryKey(autoGenerate = true)
        var pointId: Long = 0
}
