/*
 * Shows the state of the agent engine held by SimetBoxEngineStatusViewModel. onCreate inflates the
 * layout, then observes the LiveData returned by fetchInformation. On each emission it copies the
 * view model's agentId, testInterval, running flag, enabled flag and maVersion into five
 * TextViews. The emitted value itself is ignored, so the view model's properties must already be
 * filled when it emits.
 */
package br.ralvaro.simet.androidma.view.simetbox

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxEngineStatusViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

//Apresenta o Estado atual do Engine de Agentes
class SimetBoxEngineStatusActivity : AppCompatActivity() {
    val viewModel by viewModel<SimetBoxEngineStatusViewModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simetbox_engine_status)

        // fetchInformation is called again on every onCreate, including after a rotation, and the
        // observer is bound to this Activity's lifecycle.
        viewModel.fetchInformation().observe(this, Observer {
            findViewById<TextView>(R.id.simetboxEngineStatusAgentIdTextView).text = viewModel.agentId
            findViewById<TextView>(R.id.simetboxEngineStatusIntervalTextView).text = viewModel.testInterval
            findViewById<TextView>(R.id.simetboxEngineStatusRunningTextView).text = if (viewModel.currentlyRunning) "Teste em execução" else "Idle"
            findViewById<TextView>(R.id.simetboxEngineStatusStatusTextView).text = if (viewModel.isEnabled) "Habilitado" else "Desabilitado!"
            findViewById<TextView>(R.id.simetboxEngineStatusVersionTextView).text = viewModel.maVersion
        })
    }
}
