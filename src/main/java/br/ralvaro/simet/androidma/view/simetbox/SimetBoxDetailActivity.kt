/*
 * Shows one SIMETBox's details from SimetBoxDetailViewModel: an editable description, the agent id
 * formatted as colon-separated uppercase pairs, and a list of actions. A list tap is matched by
 * position to an option label and starts the matching activity. The WLAN and WAN options first
 * load an interface map from the view model and show a spinner dialog, then pass the chosen map
 * key as the "iface" extra. After an edit, the description label is read again from the view model
 * once the update LiveData emits.
 */
package br.ralvaro.simet.androidma.view.simetbox

import android.content.Intent
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import android.os.Bundle

import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxDetailViewModel

import java.util.Locale

import org.koin.androidx.viewmodel.ext.android.viewModel

class SimetBoxDetailActivity : AppCompatActivity() {
    /**
     * Resolved through Koin's viewModel delegate on first access.
     */
    internal val viewModel: SimetBoxDetailViewModel by viewModel()

    /**
     * These labels are both the list's visible text and the keys the click listener matches with
     * indexOf. If a label here differs from the one in the listener, indexOf returns -1, no
     * position matches, and the tap falls through to the "Desabilitado!" toast.
     */
    val listViewOptions = arrayOf("Configurar WLAN",
                                  "Configurar WAN",
                                  "Configurar LAN",
                                  "Realizar teste conjunto (TWAMP)",
                                  "Alterar a senha do usuário root",
                                  "Status do motor SIMET-MA",
                                  "Fechar")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simetbox_details)

        val view = findViewById<TextView>(R.id.simetboxDetailsDescription)
        view.text = viewModel.getSimetboxDescription()

        // Expects an even-length id of at least two characters and splits it into pairs, e.g.
        // "a1b2c3" gives "a1", then ":b2" at i=2, ":c3" at i=4, stopping at i=6, and is shown as
        // "A1:B2:C3".
        viewModel.fetchAgentId().observe(this, Observer<String> {
            var agentId = it.substring(0, 2)
            var i = 2
            while (i < it.length) {
                agentId += ':' + it.substring(i, i+2)
                i += 2
            }

            val tv = findViewById<TextView>(R.id.simetboxDetailsAgentId)
            tv.text = agentId.toUpperCase(Locale.US)
        })

        // Fill list view options
        val listView = findViewById<ListView>(R.id.simetboxDetailsListView)
        listView.adapter = ArrayAdapter<String>(
            this,
            android.R.layout.simple_list_item_1,
            listViewOptions
        )
        // Each option's position is found with indexOf, so reordering listViewOptions does not
        // need changes here.
        findViewById<ListView>(R.id.simetboxDetailsListView).setOnItemClickListener({ _, _, i, _ ->
            if (i == listViewOptions.indexOf("Configurar WLAN"))
                configureWLAN()
            else if (i == listViewOptions.indexOf("Configurar WAN"))
                configureWAN()
            else if (i == listViewOptions.indexOf("Configurar LAN"))
                configureLAN()
            else if (i == listViewOptions.indexOf("Alterar a senha do usuário root"))
                changePassword()
            else if (i == listViewOptions.indexOf("Realizar teste conjunto (TWAMP)"))
                runTestAlongsideSimetBox()
            else if (i == listViewOptions.indexOf("Status do motor SIMET-MA"))
                checkEngineStatus()
            else if (i == listViewOptions.indexOf("Fechar"))
                finish()
            else
                Toast.makeText(this, "Desabilitado!", Toast.LENGTH_LONG).show()
        })
    }

    /**
     * Each action either starts its own activity or, for WLAN and WAN, first asks which interface
     * to use.
     */
    private fun checkEngineStatus() {
        startActivity(Intent(this, SimetBoxEngineStatusActivity::class.java))
    }

    private fun changePassword() {
        startActivity(Intent(this, SimetBoxPasswordChangeActivity::class.java))
    }

    private fun configureWAN() {
        // Every emission of the LiveData builds and shows a new dialog, with the spinner listing
        // the map's values.
        viewModel.getAvailableWans().observe(this, Observer<Map<String, String>> { map ->
            val array = map.values.toTypedArray()
            val builder = AlertDialog.Builder(this)

            // Dropdown
            val spinner = Spinner(this)
            val dataAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array)
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = dataAdapter

            builder.setView(spinner)

            builder.setTitle("Escolha a interface a ser configurada")
            // The spinner position is mapped back to a key by position in keys, which works
            // because a Map's keys and values iterate in the same order. For example, with {"a" to
            // "X", "b" to "Y"}, picking "Y" at position 1 sends "b".
            builder.setPositiveButton("Ok") {_, _ ->
                val keyArray = map.keys.toTypedArray()
                val selectedKey = keyArray[spinner.selectedItemPosition]

                val intent = Intent(this, SimetBoxWanConfigActivity::class.java)
                intent.putExtra("iface", selectedKey)
                startActivity(intent)
            }
            builder.setNegativeButton("Cancelar") {dialog, _ ->
                dialog?.cancel()
            }
            builder.show()
        })
    }

    private fun configureLAN() {
        startActivity(Intent(this, SimetBoxLanConfigActivity::class.java))
    }

    private fun runTestAlongsideSimetBox() {
        startActivity(Intent(this, SimetBoxTestSetupActivity::class.java))
    }

    fun configureWLAN() {
        // Pegar rádios disponíveis
        viewModel.getAvailableRadios().observe(this, Observer<Map<String, String>> { map ->
            val array = map.values.toTypedArray()
            val builder = AlertDialog.Builder(this)

            // Dropdown
            val spinner = Spinner(this)
            val dataAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array)
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = dataAdapter

            builder.setView(spinner)

            builder.setTitle("Escolha a interface a ser configurada")
            builder.setPositiveButton("Ok") {_, _ ->
                val keyArray = map.keys.toTypedArray()
                val selectedKey = keyArray[spinner.selectedItemPosition]

                val intent = Intent(this, SimetBoxWlanConfigActivity::class.java)
                intent.putExtra("iface", selectedKey)
                startActivity(intent)
            }
            builder.setNegativeButton("Cancelar") {dialog, _ ->
                dialog?.cancel()
            }
            builder.show()
        })
    }

    /**
     * Takes a View so it matches a click-handler signature; the view itself is not used.
     */
    fun onSimetboxDescriptionClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        val builder = AlertDialog.Builder(this)

        val editText = EditText(this)
        // The edit box is filled in advance with the current description, so the user edits it
        // rather than typing from scratch.
        editText.setText(viewModel.getSimetboxDescription())

        builder.setView(editText)
        builder.setTitle("Alterar a descrição da SIMETBox")

        // The Boolean that updateSimetboxDescription emits is ignored. The label is refreshed from
        // getSimetboxDescription instead of from the edit box, so it shows whatever the view model
        // now holds.
        builder.setPositiveButton("Alterar") { _, _ ->
            viewModel.updateSimetboxDescription(editText.text.toString())
                .observe(this, Observer<Boolean> {
                    val descView = findViewById<TextView>(R.id.simetboxDetailsDescription)
                    descView.text = viewModel.getSimetboxDescription()
                })
        }
        builder.setNegativeButton("Cancelar") { dialog, _ ->
            dialog?.cancel()
        }

        builder.show()
    }
}
