/*
 * Unit-checks Twamp and Tcpbw parsing and statistics against hand-built JSON tables. Each table
 * has an empty first row set followed by rows made by the row helper.
 */
package br.ralvaro.simet.networkutils

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwampTcpbwTest {
    @After fun stopDi() = org.koin.core.context.stopKoin()

    /**
     * Quotes every value as a string, e.g. row(1, 2) gives {"value":["1","2"]}.
     */
    private fun row(vararg values: Any) = values.joinToString(",", """{"value":[""", "]}") { "\"$it\"" }

    @Test
    fun twampRowsGiveLatencyJitterLossAndPoints() {
        // The last of the eight values, index 7, carries the round trip: 1000, 3999 and 2000.
        val rtts = Twamp.parseTwampOutput("""{"row":[]},{"row":[${row(0, 0, 0, 0, 0, 0, 0, 1000)},${row(1, 0, 0, 0, 0, 0, 0, 3999)},${row(2, 0, 0, 0, 0, 0, 0, 2000)}]}""")
        assertEquals(listOf(1000L, 3999L, 2000L), rtts)
        // 7000 / 3 = 2333.33, truncated to 2333.
        assertEquals(2333L, Twamp.getMeanLatency(rtts))
        // 2499 is the mean of the consecutive absolute differences 2999 and 1999.
        assertEquals(2499L, Twamp.getJitter(rtts))
        assertEquals(99, Twamp.getPacketLoss(rtts))
        // Each point is the round trip divided by 1000 and truncated, so 3999 becomes 3.
        assertEquals("[1, 3, 2]", Twamp.getTwampPoints(rtts))

        assertEquals(emptyList<Long>(), Twamp.parseTwampOutput("[{}]"))
        assertEquals(0L, Twamp.getMeanLatency(arrayListOf()))
        assertEquals(0L, Twamp.getJitter(arrayListOf(5L)))
        assertEquals(0, Twamp.getPacketLoss(ArrayList((1..250L).toList())))
        assertEquals(100, Twamp.getPacketLoss(arrayListOf()))
    }

    @Test
    fun tcpbwRowsGiveMeanBitsPerSecondByDirectionAndPoints() {
        // ResultRow takes values 1, 3 and 4 of each row: 5_000_000, 500 and "download".
        val rows = Tcpbw.parseTcpbwOutput("""{"row":[]},{"row":[${row(0, 5_000_000, 0, 500, "download")},${row(1, 3_000_000, 0, 1000, "download")},${row(2, 1_000_000, 0, 250, "upload")}]}""")
        assertEquals(Tcpbw.ResultRow(5_000_000, 500, "download"), rows[0])
        // Each row rates as value × 1000 / interval: 5M/500 gives 10M and 3M/1000 gives 3M, whose
        // mean is 6.5M. Upload is 1M/250, which gives 4M.
        assertEquals(6_500_000L, Tcpbw.getMeanBandwidthFor("download", rows))
        assertEquals(4_000_000L, Tcpbw.getMeanBandwidthFor("upload", rows))
        // A direction with no rows gives 0 rather than a division error.
        assertEquals(0L, Tcpbw.getMeanBandwidthFor("other", rows))
        assertEquals("[10000000, 3000000]", Tcpbw.getTcpbwPoints("download", rows))
        // Input that is not JSON gives an empty list instead of throwing.
        assertEquals(emptyList<Tcpbw.ResultRow>(), Tcpbw.parseTcpbwOutput("não é JSON"))
    }
}
