package br.ralvaro.simet.androidma.view

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.viewmodel.TestSetupViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Responsible for fetching test parameters, fill them in test configuration repository, and spawn the
 * TestRunnerActivity.
 */
class TestQuickSetupActivity : AppCompatActivity() {

    /**
     * The view model is provided through Koin's lazy `viewModel()` delegate, so the same instance
     * survives configuration changes of this activity.
     */
    val viewModel: TestSetupViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_test_quick_setup)

        // Spawned without any preferences, so we should handle the case where no
        // preferredLocality nor shouldTestBandwidth extras are passed
        val preferredLocality = intent.extras?.getString("preferredLocality")
        // `getBoolean` returns the default when the key is missing, and `?: false` also covers an
        // intent with no extras bundle at all.
        val shouldTestBandwidth = intent.extras?.getBoolean("shouldTestBandwidth", false) ?: false

        // The bandwidth choice is stored before the locality arrives, so the repository is
        // complete when `canStartTest()` is checked.
        viewModel.testConfigurationRepository.shouldTestBandwidth = shouldTestBandwidth

        val liveDataOfLocalities = viewModel.fetchFirstLocality(preferredLocality)

        liveDataOfLocalities.observe(this, Observer { selectedLocality ->

            selectedLocality?.let { viewModel.testConfigurationRepository.selectedLocality = it }

            if (selectedLocality != null && viewModel.canStartTest()) {
                val testRunnerIntent = Intent(this, TestRunnerActivity::class.java)
                startActivity(testRunnerIntent)
            } else {
                Toast.makeText(this, R.string.testSetup_setupError, Toast.LENGTH_LONG).show()
            }

            // Either branch ends the activity, so this setup screen never stays on the back stack.
            finish()
        })
    }
}
