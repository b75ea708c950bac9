package br.ralvaro.simet.androidma.exceptions

/**
 * Exception lançada quando as credencias do usuário estão incorretas.
 *
 * param message mensagem específica, se houver
 * */

class WrongCredentialsException(message: String) : Exception(message)
