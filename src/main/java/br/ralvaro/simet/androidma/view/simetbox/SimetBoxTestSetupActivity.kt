/*
 * Acts as a screen with no interaction that prepares a test and then hands off. It forces
 * bandwidth testing on and waits for the first locality from the view model. When one arrives, it
 * becomes the selected test target. If a locality is present and the view model allows a start,
 * the runner screen opens; otherwise an error toast is shown. Either way the activity finishes on
 * the first emission.
 */
package br.ralvaro.simet.androidma.view.simetbox

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.viewmodel.TestSetupViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class SimetBoxTestSetupActivity : AppCompatActivity() {

    val viewModel by viewModel<TestSetupViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_quick_setup)

        // Always test bandwidth
        viewModel.testConfigurationRepository.shouldTestBandwidth = true

        // Observe service list and set the first available one
        viewModel.fetchFirstLocality(null).observe(this, Observer { locality ->
            // Set the locality as the selected one
            locality?.let { viewModel.testConfigurationRepository.selectedLocality = it }

            // A null locality leaves any earlier selection untouched and always shows the error.
            if (locality != null && viewModel.canStartTest()) {
                val intent = Intent(this, SimetBoxTestRunnerActivity::class.java)
                startActivity(intent)
            } else {
                Toast.makeText(this, R.string.testSetup_setupError, Toast.LENGTH_LONG).show()
            }
            // Always finish this activity
            finish()
        })
    }
}
