/*
 * Builds the test setup screen: it loads localities into a spinner, stores the chosen locality and
 * the bandwidth switch in TestSetupViewModel, and starts TestRunnerActivity once that view model
 * reports the setup is complete. The spinner and start button stay disabled until the locality
 * LiveData first emits. The activity-scoped MainNavigationViewModel receives only the hidden
 * debug-mode switch, which repeated taps on the network label trigger. All observers are tied to
 * the view lifecycle.
 */
package br.ralvaro.simet.androidma.view

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.viewmodel.MainNavigationViewModel
import br.ralvaro.simet.androidma.viewmodel.TestSetupViewModel
import kotlinx.android.synthetic.main.fragment_test_setup.*
import kotlinx.android.synthetic.main.fragment_test_setup.view.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class TestSetupFragment : Fragment() {

    /**
     * Scoped to this fragment, unlike activityViewModel below, which is shared with the host
     * activity and its other fragments.
     */
    val viewModel: TestSetupViewModel by viewModel()
    val activityViewModel: MainNavigationViewModel by sharedViewModel()
    /**
     * Tap counter for the network label; it lives on the fragment instance and is never reset, so
     * taps accumulate toward each multiple of ten.
     */
    var debugNumberOfTimesPressed = 0

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View {

        val currentView = inflater.inflate(R.layout.fragment_test_setup, container, false)
        // The host activity serves as context for adapters, toasts and intents; the cast throws if
        // the host is not an AppCompatActivity.
        val parent: AppCompatActivity = activity as AppCompatActivity

        val startTestButton = currentView.findViewById<Button>(R.id.testSetupStartTestButton)
        startTestButton.isEnabled = false

        val localitySpinner = currentView.findViewById<Spinner>(R.id.testSetupLocalitySpinner)
        localitySpinner.isEnabled = false

        // The fragment's view is the lifecycle owner here, so the observer goes with this view.
        // Each emission replaces the spinner adapter and then enables the spinner and button.
        viewModel.fetchLocalities().observe(viewLifecycleOwner, Observer {

            // Only the names are shown; ArrayAdapter reports each row's position as its item id,
            // so the selection handler below receives list indexes.
            val locations = it.map { locality ->
                locality.name }.toTypedArray()

            currentView.testSetupLocalitySpinner.adapter =
                ArrayAdapter<String>(parent, android.R.layout.simple_spinner_dropdown_item, locations)
            currentView.testSetupLocalityProgressBar.visibility = View.GONE
            currentView.testSetupLocalitySpinner.isEnabled = true
            currentView.testSetupStartTestButton.isEnabled = true
        })

        currentView.testSetupLocalitySpinner.onItemSelectedListener =
            object: AdapterView.OnItemSelectedListener {

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    Log.e("SIMET", "Nada selecionado!")
                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?,
                                            position: Int, id: Long) {
                    Log.e("SIMET", "Selecionada localidade com id ${id}"
                            + " (Spinner enabled: ${testSetupLocalitySpinner.isEnabled})")
                    // Selections reported while the spinner is still disabled, before the
                    // localities arrive, are not passed on; the value forwarded is the list index
                    // described above.
                    if (parent != null && parent.isEnabled) {
                        viewModel.setSelectedLocality(id.toInt())
                    }
                }

        }

        currentView.testSetupBandwidthEnableSwitch.setOnCheckedChangeListener { button, isChecked ->
            Log.e("SIMET", "Habilitando teste de banda: ${isChecked}")
            viewModel.setWhetherToTestBandwidth(isChecked)
        }

        currentView.testSetupStartTestButton.setOnClickListener {

            if (viewModel.canStartTest()) {
                // Abrir a atividade do teste
                startActivity(Intent(parent, TestRunnerActivity::class.java))
            } else {
                // Exibir um aviso dizendo que falta algum campo a ser preenchido
                Toast.makeText(parent, "Por favor, configure a sua localidade corretamente.",
                    Toast.LENGTH_LONG).show()
            }

        }

        viewModel.tlsUpdateLiveData.observe(viewLifecycleOwner, Observer {
            Toast.makeText(parent, "Resultado da atualização do SecurityProvider: ${it}.",
                Toast.LENGTH_LONG).show()
        })

        currentView.testSetupNetworkTechnologyTextView.setOnClickListener {
            debugNumberOfTimesPressed++
            // A cada 10 toques o modo de debug é habilitado
            if (debugNumberOfTimesPressed % 10 == 0) {
                // invalidateOptionsMenu makes the activity rebuild its options menu, so the menu
                // reflects debug mode right away.
                activityViewModel.enableDebugMode()
                (activity as AppCompatActivity).invalidateOptionsMenu()
                Toast.makeText(activity, "Você agora tem acesso as informações de debug!",
                    Toast.LENGTH_LONG).show()
            }
        }

        currentView.testSetupNetworkTechnologyTextView.text =
            "Conexão por: ${getString(viewModel.determineNetworkStatus())}"
        // This runs after the switch listener was attached, so a changed checked state fires it
        // and writes the stored value back to the view model.
        currentView.testSetupBandwidthEnableSwitch.isChecked = viewModel.shouldTestBandwidth()

        return currentView
    }

}
