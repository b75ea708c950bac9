/*
 * Checks how bit rates and microsecond durations become short readable strings, with the unit
 * stepping up by thousands.
 */
package br.ralvaro.simet.androidma.extensions

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class HumanReadableUnitsTest {
    init {
        // Fixing the default locale to US pins the decimal point in "1.5" and the grouping comma
        // in "1,000".
        Locale.setDefault(Locale.US)
    }

    @Test
    fun bitsPerSecondStepByThousands() {
        // Zero bits per second gives the error text with an empty unit.
        assertEquals(BitsData("Erro", ""), 0L.toHumanRedableBitsString())
        assertEquals("999 bit/s", 999L.toHumanRedableBitsString().toString())
        assertEquals(BitsData("1.5", "Mbit/s"), 1_500_000L.toHumanRedableBitsString())
        // 92,394,325 bit/s is 92.394 Mbit/s, shown rounded to one decimal as 92.4.
        assertEquals("92.4 Mbit/s", 92_394_325L.toHumanRedableBitsString().toString())
        // An exact value such as 1 Gbit/s is shown without a decimal part.
        assertEquals("1 Gbit/s", 1_000_000_000L.toHumanRedableBitsString().toString())
    }

    @Test
    fun microsecondsBecomeMillisecondsAndSeconds() {
        // A negative duration gives a bare "0" with no unit.
        assertEquals("0", (-5L).toHumanRedableMicrossecondsString())
        assertEquals("149 μs", 149L.toHumanRedableMicrossecondsString())
        assertEquals("1.5 ms", 1_500L.toHumanRedableMicrossecondsString())
        assertEquals("2.5 s", 2_500_000L.toHumanRedableMicrossecondsString())
        // Seconds are the largest unit, so 1 000 000 000 µs is 1000 s, written with a grouping
        // comma.
        assertEquals("1,000 s", 1_000_000_000L.toHumanRedableMicrossecondsString())
    }
}
