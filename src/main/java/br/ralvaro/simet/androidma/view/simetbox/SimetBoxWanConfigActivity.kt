/*
 * Lets the user view and edit the WAN configuration of the interface named by the "iface" intent
 * extra. On create, the activity asks the view model to fetch that interface's settings and, when
 * the returned LiveData emits, copies the protocol and the PPPoE and static-address fields into
 * the form. The Apply button copies the form back into the same view model fields and calls
 * applyConfiguration, closing the screen when that emits. The view model is the shared state
 * between fetching, editing and applying.
 */
package br.ralvaro.simet.androidma.view.simetbox

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxWanConfigViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class SimetBoxWanConfigActivity : AppCompatActivity() {

    /**
     * Resolved through Koin's viewModel delegate; its protocol and text fields are the form state
     * that fetch fills and apply reads.
     */
    val viewModel: SimetBoxWanConfigViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simetbox_wan_config)

        var wanInterface = ""
        // A missing extra makes getStringExtra return null, so the cast to String throws and the
        // catch calls finish().
        try {
            wanInterface = (intent.getStringExtra("iface") as String)
        } catch (e: Exception){
            finish()
        }
        Log.e("SIMET", "Debug iface [$wanInterface]")
        // The emitted Boolean is false when the fetched setup cannot be shown by this screen.
        viewModel.fetchConfiguration(wanInterface).observe(this, Observer {
            if (!it){
                Toast.makeText(this, "Configuração não suportada pelo app!", Toast.LENGTH_LONG).show()
                finish()
            }
            val rg = findViewById<RadioGroup>(R.id.simetboxWanConfigProtocolV4RadioGroup)
            // LiveData delivers only once the activity is started, so the checked-change listener
            // registered below is already attached; rg.check() therefore also reveals the matching
            // parameter panel.
            when(viewModel.v4Protocol){
                SimetBoxWanConfigViewModel.SimetboxWanV4Protocol.PPPoE -> rg.check(R.id.simetboxWanConfigPppoe)
                SimetBoxWanConfigViewModel.SimetboxWanV4Protocol.Static -> rg.check(R.id.simetboxWanConfigStaticAddress)
                SimetBoxWanConfigViewModel.SimetboxWanV4Protocol.DHCP ->rg.check(R.id.simetboxWanConfigDHCP)
                SimetBoxWanConfigViewModel.SimetboxWanV4Protocol.DHCPv6 ->rg.check(R.id.simetboxWanConfigDHCPv6)
                SimetBoxWanConfigViewModel.SimetboxWanV4Protocol.SLAAC -> rg.check(R.id.simetboxWanConfigSLAAC)
                SimetBoxWanConfigViewModel.SimetboxWanV4Protocol.None -> rg.check(R.id.simetboxWanConfigUnmanaged)
            }

            // All five fields are filled whatever the protocol, so values in a hidden panel are
            // kept if the user switches protocol.
            findViewById<EditText>(R.id.simetboxWanConfigPppoeUserEditText).setText(viewModel.pppoeUser)
            findViewById<EditText>(R.id.simetboxWanConfigPppoePasswordEditText).setText(viewModel.pppoePassword)
            findViewById<EditText>(R.id.simetboxWanConfigStaticAddressIPEditText).setText(viewModel.staticIp)
            findViewById<EditText>(R.id.simetboxWanConfigStaticAddressNetmaskEditText).setText(viewModel.staticNetmask)
            findViewById<EditText>(R.id.simetboxWanConfigStaticAddressGatewayEditText).setText(viewModel.staticGateway)
        })

        findViewById<Button>(R.id.simetboxWanConfigApplyButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Every field is copied back regardless of the selected protocol, so the view
                // model receives both PPPoE and static values.
                viewModel.pppoeUser         = findViewById<EditText>(R.id.simetboxWanConfigPppoeUserEditText).text.toString()
                viewModel.pppoePassword     = findViewById<EditText>(R.id.simetboxWanConfigPppoePasswordEditText).text.toString()
                viewModel.staticIp          = findViewById<EditText>(R.id.simetboxWanConfigStaticAddressIPEditText).text.toString()
                viewModel.staticNetmask     = findViewById<EditText>(R.id.simetboxWanConfigStaticAddressNetmaskEditText).text.toString()
                viewModel.staticGateway     = findViewById<EditText>(R.id.simetboxWanConfigStaticAddressGatewayEditText).text.toString()
                val rg                      = findViewById<RadioGroup>(R.id.simetboxWanConfigProtocolV4RadioGroup)
                // Inverse of the mapping applied after fetch: each radio button id maps back to
                // one enum value.
                viewModel.v4Protocol = when(rg.checkedRadioButtonId){
                    R.id.simetboxWanConfigDHCP              -> SimetBoxWanConfigViewModel.SimetboxWanV4Protocol.DHCP
                    R.id.simetboxWanConfigDHCPv6            -> SimetBoxWanConfigViewModel.SimetboxWanV4Protocol.DHCPv6
                    R.id.simetboxWanConfigPppoe             -> SimetBoxWanConfigViewModel.SimetboxWanV4Protocol.PPPoE
                    R.id.simetboxWanConfigSLAAC             -> SimetBoxWanConfigViewModel.SimetboxWanV4Protocol.SLAAC
                    R.id.simetboxWanConfigStaticAddress     -> SimetBoxWanConfigViewModel.SimetboxWanV4Protocol.Static
                    R.id.simetboxWanConfigUnmanaged         -> SimetBoxWanConfigViewModel.SimetboxWanV4Protocol.None
                    else -> {
                        Toast.makeText(this@SimetBoxWanConfigActivity, "Configuração não suportada pelo app!", Toast.LENGTH_LONG).show()
                        finish()
                        return
                    }
                }
                // Relabelling and disabling the button blocks repeated applies while the request
                // is pending.
                findViewById<Button>(R.id.simetboxWanConfigApplyButton).text = "Aplicando..."
                findViewById<Button>(R.id.simetboxWanConfigApplyButton).isEnabled = false
                // Any emission closes the screen; the emitted value is not inspected.
                viewModel.applyConfiguration(wanInterface).observe(this@SimetBoxWanConfigActivity, Observer {
                    finish()
                })
            }
        })

        // Only these two panels hold per-protocol inputs.
        val v4ParamViews = arrayOf(
            findViewById<LinearLayout>(R.id.simetboxWanConfigPppoeView),
            findViewById<LinearLayout>(R.id.simetboxWanConfigStaticAddressView))
        findViewById<RadioGroup>(R.id.simetboxWanConfigProtocolV4RadioGroup).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Only PPPoE and static address have extra parameters to show
                v4ParamViews.forEach { it.visibility = View.GONE }
                // After both panels are hidden, at most one is shown; DHCP, DHCPv6, SLAAC and
                // unmanaged leave both hidden.
                when (checkedId) {
                    R.id.simetboxWanConfigPppoe         -> { findViewById<LinearLayout>(R.id.simetboxWanConfigPppoeView).visibility = View.VISIBLE }
                    R.id.simetboxWanConfigStaticAddress -> { findViewById<LinearLayout>(R.id.simetboxWanConfigStaticAddressView).visibility = View.VISIBLE }
                }
            }
        })
    }
}
