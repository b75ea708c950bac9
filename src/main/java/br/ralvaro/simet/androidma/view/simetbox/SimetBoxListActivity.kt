/*
 * Lists the boxes the view model finds and logs in to the chosen one as root. Tapping a row opens
 * a password dialog; each press of its positive button starts a login and observes the result,
 * opening SimetBoxDetailActivity on success and showing a toast otherwise.
 */
package br.ralvaro.simet.androidma.view.simetbox

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.adapters.SimetboxAdapter
import br.ralvaro.simet.androidma.model.simetbox.SimetBox
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxListViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Lists the box found on this network; choosing it asks the root password and opens its details.
 */
class SimetBoxListActivity : AppCompatActivity() {

    /**
     * Obtained through Koin's viewModel delegate, so the same view model outlives configuration
     * changes of this activity.
     */
    val viewModel: SimetBoxListViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simetbox_list)

        val listView = findViewById<ListView>(R.id.simetboxListListView)
        // The list is posted from a background coroutine, so the adapter is set only once the
        // lookup is done; an unanswered gateway gives an empty list.
        viewModel.findSimetboxes().observe(this, Observer { simetboxes ->
            listView.adapter = SimetboxAdapter(this, simetboxes)
        })
        // The cast requires the adapter's items to be SimetBox objects.
        listView.setOnItemClickListener { parent, _, position, _ ->
            askPassword(parent.getItemAtPosition(position) as SimetBox)
        }
    }

    private fun askPassword(simetbox: SimetBox) {
        val editText = EditText(this)
        // The password variation masks the typed characters.
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        val builder = AlertDialog.Builder(this)
        builder.setView(editText)
        builder.setTitle("Senha do usuário root")
        // Every press runs a new login with its own LiveData, observed for as long as this
        // activity lives.
        builder.setPositiveButton("Entrar") { _, _ ->
            viewModel.login(simetbox, editText.text.toString()).observe(this, Observer { success ->
                if (success) {
                    // The Intent carries no extras: before posting true, login has already stored
                    // the box in SimetboxSelector, where the detail screen can find it.
                    startActivity(Intent(this, SimetBoxDetailActivity::class.java))
                } else {
                    // False is posted only when the login fails with WrongCredentialsException.
                    Toast.makeText(this, "Senha incorreta", Toast.LENGTH_LONG).show()
                }
            })
        }
        builder.setNegativeButton("Cancelar") { dialog, _ ->
            dialog?.cancel()
        }
        builder.show()
    }
}
