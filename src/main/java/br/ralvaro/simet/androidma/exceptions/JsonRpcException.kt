/*
 * Exception for a JSON-RPC error, built from a code and a message.
 */
package br.ralvaro.simet.androidma.exceptions

class JsonRpcException(
    code: Int,
    message: String
) : Exception(message)
