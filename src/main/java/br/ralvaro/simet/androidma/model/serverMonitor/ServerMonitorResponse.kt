/*
 * Holds the server monitor's answer: whether measuring is allowed, plus its token.
 */
package br.ralvaro.simet.androidma.model.serverMonitor

data class ServerMonitorResponse (
    val measureAllowed: Boolean,
    val measurementToken: String
)
