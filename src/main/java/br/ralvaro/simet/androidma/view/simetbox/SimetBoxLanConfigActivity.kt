/*
 * Lets the user edit the router's LAN address, netmask and DHCP settings through
 * SimetBoxLanConfigViewModel, whose properties are the state shared between loading and applying.
 * getCurrenctConfig emits a success flag: on false the Activity closes, and on true the fields are
 * filled from the view model. The apply button copies the fields back into those same properties
 * before calling applyConfig, because applyConfig reads what is stored there. The Activity then
 * finishes as soon as applyConfig emits, whatever the result.
 */
package br.ralvaro.simet.androidma.view.simetbox

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxLanConfigViewModel
import com.google.android.material.textfield.TextInputLayout
import org.koin.androidx.viewmodel.ext.android.viewModel

class SimetBoxLanConfigActivity : AppCompatActivity() {
    val viewModel by viewModel<SimetBoxLanConfigViewModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simetbox_lan_config)

        viewModel.getCurrenctConfig().observe(this, Observer {success ->
            if (!success) {
                //Falha ao obter a configuração atual, então fecha a Activity
                finish()
            } else {
                //Aqui, preenche a campos com os valores atuais
                findViewById<TextInputLayout>(R.id.simetboxLanConfigRouterAddress).editText?.setText(viewModel.ipv4Address)
                findViewById<TextInputLayout>(R.id.simetboxLanConfigRouterNetmask).editText?.setText(viewModel.ipv4Netmask)
                findViewById<CheckBox>(R.id.simetboxLanConfigDHCPEnabled).isChecked = viewModel.isDhcpEnabled
                findViewById<TextInputLayout>(R.id.simetboxLanConfigStartingIPEditText).editText?.setText(viewModel.dhcpStartingAddress)
                // The field whose id names an ending IP is filled with dhcpPoolSize, and the apply
                // handler reads it back into dhcpPoolSize, so the round trip stays consistent.
                findViewById<TextInputLayout>(R.id.simetboxLanConfigEndingIPEditText).editText?.setText(viewModel.dhcpPoolSize)
            }
        })

        findViewById<Button>(R.id.simetboxLanConfigApplyButton).setOnClickListener {
            // Disabling the button stops further taps from starting another applyConfig while one
            // is pending. It is never re-enabled, because the Activity finishes once the result
            // arrives.
            findViewById<Button>(R.id.simetboxLanConfigApplyButton).apply {
                text = "Aplicando..."
                isEnabled = false
            }
            //Atualiza o view model com as configurações atuais
            viewModel.ipv4Address = findViewById<TextInputLayout>(R.id.simetboxLanConfigRouterAddress).editText?.text.toString()
            viewModel.ipv4Netmask = findViewById<TextInputLayout>(R.id.simetboxLanConfigRouterNetmask).editText?.text.toString()
            viewModel.isDhcpEnabled = findViewById<CheckBox>(R.id.simetboxLanConfigDHCPEnabled).isChecked
            viewModel.dhcpStartingAddress = findViewById<TextInputLayout>(R.id.simetboxLanConfigStartingIPEditText).editText?.text.toString()
            viewModel.dhcpPoolSize = findViewById<TextInputLayout>(R.id.simetboxLanConfigEndingIPEditText).editText?.text.toString()
            //Aplica as configurações. Após isso (ou em caso de falha), finaliza a Activity
            viewModel.applyConfig().observe(this, Observer {_ ->
                finish()
            })
        }
    }
}
