/*
 * Shows the license acceptance screen with its action bar hidden. One button opens the privacy
 * policy in an external viewer. The other records acceptance through the view model, opens the
 * main navigation and finishes this activity.
 */
package br.ralvaro.simet.androidma.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.viewmodel.EulaAcceptanceViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class EulaAcceptanceActivity : AppCompatActivity() {

    /**
     * Koin's viewModel scopes this instance to this activity alone.
     */
    val viewModel: EulaAcceptanceViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eula_acceptance)

        // Hides the action bar on this screen
        getSupportActionBar()?.hide()

        findViewById<Button>(R.id.eulaAcceptancePolicyButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // ACTION_VIEW with a web URI hands the page to whichever app handles it; if no app
                // can, startActivity throws ActivityNotFoundException.
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://policy.example/privacidade-android.html")))
            }
        })

        findViewById<Button>(R.id.eulaAcceptanceAcceptButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Acceptance is recorded before navigating, so it is stored even though this
                // screen then closes.
                viewModel.markEulaAsAccepted()

                startActivity(Intent(this@EulaAcceptanceActivity, MainNavigationActivity::class.java))

                // Remove from the context the activity, so the user cannot navigate back to it.
                this@EulaAcceptanceActivity.finish()
            }
        })
    }
}
