/*
 * Pairs a formatted number with its unit; toString joins them with a space.
 */
package br.ralvaro.simet.androidma.extensions

data class BitsData(var value: String, var unit: String) {
    override fun toString(): String = "$value $unit"
}
