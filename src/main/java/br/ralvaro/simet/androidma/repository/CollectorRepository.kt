/*
 * Declares an empty repository class with no members or behaviour.
 */
package br.ralvaro.simet.androidma.repository

class CollectorRepository
