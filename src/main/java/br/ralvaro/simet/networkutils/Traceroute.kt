package br.ralvaro.simet.networkutils

/**
 * Provides a run function taking a host name and a hop limit defaulting to 30.
 */
object Traceroute {
    fun run(hostname: String, maxhops: Int = 30): String {
        return "placeholder"
    }
}
