/*
 * Scales a Long into thousand-based units for display: exp = floor(log10(x)/3) picks the unit, and
 * x is divided by 1000^exp.
 */
package br.ralvaro.simet.androidma.extensions

import java.text.DecimalFormat

import kotlin.math.log10
import kotlin.math.pow

fun Long.toHumanRedableBitsString() : BitsData {
    if (this <= 0) return BitsData("Erro", "")

    //from the exp formula below
    val units = arrayOf("bit/s", "Kbit/s", "Mbit/s", "Gbit/s", "Tbit/s", "Ebit/s")

    val doubleThis = this.toDouble()

    // E.g. 2,500,000: log10 is about 6.4, /3 gives 2.13, so exp 2 and "2.5 Mbit/s".
    val exp = (log10(doubleThis) / log10(1000.0)).toInt()
    val value = DecimalFormat("#,##0.#").format(doubleThis / 1000.0.pow(exp.toDouble()))

    return BitsData(value, units[exp])
}

fun Long.toHumanRedableMicrossecondsString() : String {
    if (this <= 0) return "0"

    //from the exp formula below
    val units = arrayOf("μs", "ms", "s")

    val doubleThis = this.toDouble()

    // Capped at seconds, so 90,000,000 μs gives exp 2 and "90 s".
    val exp = (log10(doubleThis) / log10(1000.0)).toInt().coerceAtMost(units.lastIndex)
    val value = DecimalFormat("#,##0.#").format(doubleThis / 1000.0.pow(exp.toDouble()))

    return "$value ${units[exp]}"
}
