/*
 * Keeps one mutable test id per instance, which stays -1 until a caller assigns it.
 */
package br.ralvaro.simet.androidma.repository.selector

class TestSelectorRepository {
    var testId: Long = -1L
}
