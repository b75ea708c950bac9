/*
 * Holds the currently selected SimetBox for the whole process, or null.
 */
package br.ralvaro.simet.androidma.repository.selector

import br.ralvaro.simet.androidma.model.simetbox.SimetBox

object SimetboxSelector {
    var selectedSimetBox: SimetBox? = null
}
