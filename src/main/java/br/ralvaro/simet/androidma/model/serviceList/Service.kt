/*
 * One endpoint: its host, base path and ports, as read by Locality's destructuring.
 */
package br.ralvaro.simet.androidma.model.serviceList

data class Service (
    val serviceName: String,
    val hostname: String,
    val basePath: String,
    val ports: List<Int>,
)
