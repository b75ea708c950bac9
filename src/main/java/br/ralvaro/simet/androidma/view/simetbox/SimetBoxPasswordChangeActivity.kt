package br.ralvaro.simet.androidma.view.simetbox

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxPasswordChangeViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Lets the user set a new SimetBox password, typed twice to catch typos.
 */
class SimetBoxPasswordChangeActivity : AppCompatActivity(){

    /**
     * Koin creates this lazily and keeps it across configuration changes of this activity.
     */
    val viewModel: SimetBoxPasswordChangeViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simetbox_change_password)

        // Monta o listener para o botão
        findViewById<Button>(R.id.simetboxChangePasswordApplyButton).setOnClickListener {

            // Recupera a senha e a confirmação, e verifica se são as mesmas
            val password = findViewById<EditText>(R.id.simetboxChangePasswordPasswordEditText).text.toString()
            val confirmPassword = findViewById<EditText>(R.id.simetboxChangePasswordConfirmPasswordEditText).text.toString()

            // Exact string comparison with no trimming, so a trailing space counts, and two empty
            // fields match and are sent on.
            if (password != confirmPassword) {

                // Senha e conf. de senha são diferentes. Mostra mensagem.
                Toast.makeText(this, "A senha e a confirmação de senha são diferentes", Toast.LENGTH_LONG).show()

            } else {

                // Chama ViewModel e tenta alterar a senha informada
                viewModel.changePassowrd(password).observe(this, Observer { result ->

                    // Verifica o retorno da operação
                    // Caso de erro, exibe uma mensagem e finaliza activity
                    if (!result) {
                        Toast.makeText(this, "Erro ao tentar alterar a senha!", Toast.LENGTH_LONG).show()
                        // Both outcomes close the screen, so after a failure the user must reopen
                        // it to retry.
                        finish()
                    } else {
                        // Senha modificada com sucesso, finaliza activity
                        finish()
                    }
                })
            }
        }
    }
}
