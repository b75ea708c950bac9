package br.ralvaro.simet.androidma.viewmodel.simetbox

import androidx.lifecycle.ViewModel
import br.ralvaro.simet.androidma.repository.SimetboxRepository

class SimetBoxListViewModel(val simetboxRepository: SimetboxRepository) : ViewModel()
