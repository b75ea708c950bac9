/*
 * Shows and edits the wireless network settings of one interface, whose name comes from the
 * launching intent, through the injected view model. onCreate asks the view model to fetch that
 * interface's configuration. When the returned LiveData emits, the form is filled from the view
 * model's ssid, key, disabled and security fields. The apply button writes the form back into
 * those same fields, disables itself and closes the activity once applyChanges emits. Both
 * observers are bound to this activity's lifecycle.
 */
package br.ralvaro.simet.androidma.view.simetbox

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxWlanConfigViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class SimetBoxWlanConfigActivity : AppCompatActivity() {
    /**
     * Provided by Koin's viewModel delegate, so it outlives configuration changes; its fields are
     * the shared state between the fetch observer and the apply handler.
     */
    val viewModel: SimetBoxWlanConfigViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simetbox_wlan_config)
        // Without an interface the activity closes, but setup still runs with an empty name
        val iface = try {
            // The !! turns a missing extra into a NullPointerException, which the catch below
            // handles.
            intent.getStringExtra("iface")!!
        } catch (e: Exception) {
            finish()
            ""
        }
        // The emitted value is ignored and the form reads the view model's fields instead, so the
        // fetch must have set them before the LiveData emits.
        viewModel.fetchConfiguration(iface).observe(this, Observer {
            findViewById<EditText>(R.id.simetboxWlanConfigSSIDEditText)
                .setText(viewModel.ssid)
            findViewById<EditText>(R.id.simetboxWlanConfigPskEditText)
                .setText(viewModel.key)
            findViewById<CheckBox>(R.id.simetboxWlanConfigDisabledCheckbox)
                .apply { isChecked = viewModel.disabled }
            // Any other security value leaves the radio group as the layout defined it.
            when (viewModel.security) {
                SimetBoxWlanConfigViewModel.SimetboxWlanSecurity.PSK2 -> {
                    findViewById<RadioGroup>(R.id.simetboxWlanConfigSecurityRadioGroup)
                        .check(R.id.simetboxWlanConfigWPA2PSK)
                }
                SimetBoxWlanConfigViewModel.SimetboxWlanSecurity.OPEN -> {
                    findViewById<RadioGroup>(R.id.simetboxWlanConfigSecurityRadioGroup)
                        .check(R.id.simetboxWlanConfigOpenSecurity)
                }
                else -> { }
            }
        })
        findViewById<Button>(R.id.simetboxWlanConfigApplyButton)
            .setOnClickListener {
                viewModel.ssid = findViewById<EditText>(R.id.simetboxWlanConfigSSIDEditText)
                    .text.toString()
                viewModel.key = findViewById<EditText>(R.id.simetboxWlanConfigPskEditText)
                    .text.toString()
                viewModel.disabled = findViewById<CheckBox>(
                    R.id.simetboxWlanConfigDisabledCheckbox).isChecked
                val securitySelection = findViewById<RadioGroup>(
                    R.id.simetboxWlanConfigSecurityRadioGroup)
                // If neither button is checked, security keeps the value it got from the fetch.
                when (securitySelection.checkedRadioButtonId) {
                    R.id.simetboxWlanConfigWPA2PSK -> {
                        viewModel.security = SimetBoxWlanConfigViewModel.SimetboxWlanSecurity.PSK2
                    }
                    R.id.simetboxWlanConfigOpenSecurity -> {
                        viewModel.security = SimetBoxWlanConfigViewModel.SimetboxWlanSecurity.OPEN
                    }
                }
                // Disabling the button stops further clicks from starting another apply while this
                // one is pending.
                findViewById<Button>(R.id.simetboxWlanConfigApplyButton)
                    .text = "Aplicando..."
                findViewById<Button>(R.id.simetboxWlanConfigApplyButton)
                    .isEnabled = false
                // The activity closes on the first emission, whatever value it carries.
                viewModel.applyChanges().observe(this, Observer {
                    finish()
                })
            }
    }
}
